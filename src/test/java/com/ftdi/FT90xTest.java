/*
 * Checks the FT90x commands against the chip, each through what get then reads. Every test starts
 * from a reset chip with echo off and closes the port afterwards, because the StandIn process and
 * its pin state are shared by all tests in the class.
 */
package com.ftdi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class FT90xTest {
	private FT90x chip;

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	@Before
	public void open() {
		chip = new FT90x(StandIn.PORT);
		// Resets first, so pins left by an earlier test don't leak in; reset turns echo on, hence
		// echo(false) next.
		chip.reset();
		chip.echo(false);
	}

	@After
	public void close() {
		chip.close();
	}

	@Test
	public void eachCommandIsSeenThroughGet() {
		chip.dir(3, FT90x.DIRECTION.OUTPUT);
		chip.set(3, true);
		assertTrue(chip.get(3));
		chip.set(3, false);
		assertFalse(chip.get(3));

		chip.dir(4, FT90x.DIRECTION.INPUT);
		chip.pullups(4, true);
		assertTrue(chip.get(4));
		chip.pullups(4, false);
		assertFalse(chip.get(4));

		// Script lines are forwarded as typed, a space between letter and pin included.
		chip.write("O 12\r\nH 12\r\n");
		assertTrue(chip.get(12));

		chip.set(3, true);
		chip.pullups(4, true);
		// Reset makes every pin an input with pull-ups off and turns echo back on.
		chip.reset();
		chip.echo(false);
		// Pin 3 is now an input with pull-ups off, so it reads 0.
		assertFalse(chip.get(3));
		assertFalse(chip.get(4));
	}

	@Test
	public void getSkipsTheEchoedCommandWhileEchoIsOn() {
		chip.echo(true);
		chip.dir(3, FT90x.DIRECTION.OUTPUT);
		chip.set(3, true);
		assertTrue(chip.get(3));

		// Reset turns echo back on, so these reads check that get still skips the echoed lines.
		chip.reset();
		chip.dir(3, FT90x.DIRECTION.OUTPUT);
		chip.set(3, true);
		assertTrue(chip.get(3));
	}

	@Test
	public void noAnswerReadsLow() {
		chip.dir(3, FT90x.DIRECTION.OUTPUT);
		chip.set(3, true);
		// The chip ignores a pin it doesn't have, so nothing answers.
		assertFalse(chip.get(99));
		// A read after a timed-out one still gets its own answer.
		assertTrue(chip.get(3));
	}
}

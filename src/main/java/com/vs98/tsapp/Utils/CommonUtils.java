package com.vs98.tsapp.Utils;

import com.vs98.tsapp.manager.NetDevManager;

import java.util.Random;

public class CommonUtils {
	private static final Random sRandom = new Random();

	public static boolean msSleep(int ms) {
		return NetDevManager.msSleep(ms);
	}

	// 1..127: a non-zero seq that fits the byte it is sent in
	public static int getRandomNumber() {
		// nextInt(127) gives 0..126, and adding 1 moves the range off zero.
		return sRandom.nextInt(127) + 1;
	}
}

package com.helper.ads;

/**
 * The game's ads helper: only what FacebookHelper reads. The game sets the score of the last
 * round and the level it was played on.
 */
public class AdsHelper {
	public static int recentScore;
	public static int level_id;
}

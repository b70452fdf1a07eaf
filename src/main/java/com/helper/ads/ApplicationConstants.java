package com.helper.ads;

public class ApplicationConstants {
	// the game's Play Store page
	public static final String Rate_Us_MARKET_URL = "https://play.google.com/store/apps/details?id=com.example.game.flappy";
}

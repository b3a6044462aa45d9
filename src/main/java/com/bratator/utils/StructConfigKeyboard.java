/*
 * Holds a keyboard colour setup made of a theme value plus background, key and text colours.
 * loadTheme fills all three colours from one of six fixed palettes. A config file holding a single
 * integer colour value selects the theme through TThemeK.getTThemeK. The colour and theme setters
 * change only their own field, so themeK and the colours can end up not matching.
 */
package com.bratator.utils;

import android.graphics.Color;

import java.io.File;

//@formatter:off
/*
 * Objectif de cette structure : Permettre de gérer la configuration du clavier
 *
 */
//@formatter:on
public class StructConfigKeyboard {

	/**
	 * Each theme carries the Android colour int it is stored as, which is the value read from a
	 * config file.
	 */
	public enum TThemeK {
		ttkBlack(Color.BLACK), ttkWhite(Color.WHITE), ttkBlue(Color.BLUE), ttkRed(Color.RED), ttkGreen(Color.GREEN), ttkYellow(Color.YELLOW);

		private int value;

		TThemeK(int val) {
			value = val;
		}

		public int toInt() {
			return value;
		}

		/**
		 * Maps a colour int back to its theme. Any int that is not one of the six colours falls
		 * back to ttkBlack.
		 */
		public static TThemeK getTThemeK(int intVal) {
			switch (intVal) {
				case Color.BLACK:
					return ttkBlack;
				case Color.WHITE:
					return ttkWhite;
				case Color.BLUE:
					return ttkBlue;
				case Color.RED:
					return ttkRed;
				case Color.GREEN:
					return ttkGreen;
				case Color.YELLOW:
					return ttkYellow;
				default:
					return ttkBlack;
			}
		}
	}

	/**
	 * The defaults match prepareThemeBlack, so a new or unloaded config behaves as the black
	 * theme.
	 */
	private TThemeK themeK = TThemeK.ttkBlack;

	private int colorBackground = Color.BLACK;
	private int colorKey = Color.DKGRAY;
	private int colorText = Color.WHITE;

	public StructConfigKeyboard() {

	}

	public StructConfigKeyboard(TThemeK themeK) {

		loadTheme(themeK);
	}

	public StructConfigKeyboard(StructConfigKeyboard other) {

		copy(other);
	}

	/**
	 * A null or missing file keeps the black defaults. A file whose load fails also leaves them
	 * unchanged.
	 */
	public StructConfigKeyboard(File fileConfig) {

		if (fileConfig != null && fileConfig.exists()) {
			loadFromFile(fileConfig);
		}
	}

	public static StructConfigKeyboard getConfigs(File fileConfig) {

		return new StructConfigKeyboard(fileConfig);
	}

	/**
	 * themeK is stored first, then the switch overwrites all three colours with that palette.
	 */
	public void loadTheme(TThemeK themeK) {

		this.themeK = themeK;
		switch (themeK) {
			case ttkBlue:
				prepareThemeBlue();
				break;
			case ttkGreen:
				prepareThemeGreen();
				break;
			case ttkRed:
				prepareThemeRed();
				break;
			case ttkWhite:
				prepareThemeWhite();
				break;
			case ttkYellow:
				prepareThemeYellow();
				break;
			case ttkBlack:
			default:
				prepareThemeBlack();
				break;
		}
	}

	/**
	 * Copies all four fields. They are primitives and an enum, so no state is shared with other.
	 */
	public void copy(StructConfigKeyboard other) {

		this.themeK = other.themeK;
		this.colorBackground = other.colorBackground;
		this.colorKey = other.colorKey;
		this.colorText = other.colorText;
	}

	//region Save & Load

	public boolean loadFromFile(File fileConfig) {

		// res becomes true only when GestionString.tryStrToInt accepts the whole file text. An
		// integer that matches no theme colour still succeeds but loads the black palette.
		boolean res = false;

		try {
			String result = FileHelper.getDatasFile(fileConfig, null);

			// Récupérer la valeur de la couleur de fond
			if (GestionString.tryStrToInt(result)) {
				loadTheme(TThemeK.getTThemeK(Integer.valueOf(result)));
				res = true;
			}

		} catch (Exception e) {

			GestionLog.logError("StructConfigKeyboard.loadFromFile : " + e.getMessage());
		}

		return res;
	}

	public boolean saveToFile(File fileSave) {

		boolean res = false;

		return res;
	}
	//endregion

	//region Thèmes

	private void prepareThemeBlack() {
		// In the black and white palettes the keys get a grey distinct from the background, while
		// the other four use the background colour for keys too. White and yellow pair with black
		// text, and the rest with white.
		colorBackground = Color.BLACK;
		colorKey = Color.DKGRAY;
		colorText = Color.WHITE;
	}

	private void prepareThemeWhite() {
		colorBackground = Color.WHITE;
		colorKey = Color.LTGRAY;
		colorText = Color.BLACK;
	}

	private void prepareThemeBlue() {
		colorBackground = Color.BLUE;
		colorKey = Color.BLUE;
		colorText = Color.WHITE;
	}

	private void prepareThemeRed() {
		colorBackground = Color.RED;
		colorKey = Color.RED;
		colorText = Color.WHITE;
	}

	private void prepareThemeGreen() {
		colorBackground = Color.GREEN;
		colorKey = Color.GREEN;
		colorText = Color.WHITE;
	}

	private void prepareThemeYellow() {
		colorBackground = Color.YELLOW;
		colorKey = Color.YELLOW;
		colorText = Color.BLACK;
	}
	//endregion

	//region Gets & Sets

	public TThemeK getThemeK() {
		return themeK;
	}

	/**
	 * Changes only the field. Unlike loadTheme, it leaves the three colours as they are.
	 */
	public void setThemeK(TThemeK themeK) {
		this.themeK = themeK;
	}

	public int getColorBackground() {
		return colorBackground;
	}

	public void setColorBackground(int colorBackground) {
		this.colorBackground = colorBackground;
	}

	public int getColorKey() {
		return colorKey;
	}

	public void setColorKey(int colorKey) {
		this.colorKey = colorKey;
	}

	public int getColorText() {
		return colorText;
	}

	public void setColorText(int colorText) {
		this.colorText = colorText;
	}
	//endregion
}

package ru.selvavio.interfaces;

public final class R {
	public static final class string {
		/**
		 * Краткое имя этого приложения.
		 */
		public static final int app_name=0x7f060049;
	}
}

package ru.selvavio.parse;

public final class R {
	public static final class string {
		public static final int parse_app_id=0x7f060096;
		public static final int parse_channel=0x7f060097;
		public static final int parse_client_key=0x7f060098;
		public static final int parse_server_url=0x7f060099;
		public static final int parse_javascript_key=0x7f06009a;
		public static final int app_name=0x7f060049;
	}
}

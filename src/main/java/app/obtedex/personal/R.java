package app.obtedex.personal;

public final class R {
	private R() { }
	public static final class drawable { private drawable() { } public static int ic_signal = 2131034199; }
	public static final class layout { private layout() { } public static int inline_player = 2131296269; }
	public static final class style { private style() { } public static int AppTheme = 2131492864; }
	public static final class xml { private xml() { } public static int update_paths = 2131623936; }
}

package kankan.wheel;

public final class R {
	private R() {

	}

	public static final class drawable {
		private drawable() {
		}

		public static final int wheel_bg = 2131165294;
		public static final int wheel_val = 2131165295;
	}
}

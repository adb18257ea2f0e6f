package com.velvivex.jsbridge;

public final class R
{
	private R()
	{
		// hide constructor
	}

	public static final class string
	{
		private string()
		{
			// hide constructor
		}
		public static final int app_name = 2131624079;
	}
}

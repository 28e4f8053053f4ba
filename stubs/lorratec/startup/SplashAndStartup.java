/*
 * Stand-in for the start class of the application that the launcher starts. That application is a
 * whole other program and is not part of this project: this class only shows what the launcher
 * handed it.
 */
package lorratec.startup;

import java.util.Arrays;

public class SplashAndStartup
{
	public static void start(String[] args)
	{
		System.out.println("SplashAndStartup stand-in: start " + Arrays.toString(args) + ", defined by " + SplashAndStartup.class.getClassLoader());
	}
}

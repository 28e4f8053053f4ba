/*
 * Runs the launcher's main class, lorratec.startup.Startup, in a child java process and checks its
 * exit code, its merged output and the log folders it creates. The SplashAndStartup source under
 * stubs is compiled once into the class-level standIn folder. Adding that folder to the child's
 * class path gives the launcher a start class to invoke. Each test gets a fresh temporary folder
 * whose a/work subfolder is the child's working folder. start stores the exit code in a field and
 * returns the printed output.
 */
package lorratec.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the launcher as its users do, in a child java process with a working folder of its own.
 */
public class StartTest
{
	/**
	 * The path is absolute so it still resolves when the child runs in its own working folder.
	 */
	private static final String CLASSES = new File("target/classes").getAbsolutePath();

	@ClassRule
	public static TemporaryFolder standIn = new TemporaryFolder();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File work;

	private int exitCode;

	/** Start class whose result is the exit code: 40 plus the argument count while its loader is the context loader. */
	public static class Exit
	{
		public static Integer start(String[] args)
		{
			// Returns 1 when the context class loader is not the one that defined Exit. A result
			// of 41 with one argument therefore shows that the launcher set that loader and used
			// the Integer as the exit code.
			return Integer.valueOf(Thread.currentThread().getContextClassLoader() == Exit.class.getClassLoader() ? 40 + args.length : 1);
		}
	}

	@BeforeClass
	public static void compileStandIn()
	{
		// The compiler returns 0 on success. It writes into the standIn root by package, so the
		// class lands at lorratec/startup/SplashAndStartup.class there.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", standIn.getRoot().getPath(), "stubs/lorratec/startup/SplashAndStartup.java"));
	}

	@Before
	public void createWorkFolder() throws Exception
	{
		// The working folder is nested two levels deep, so temp/classes, used by the globalName
		// test, lies two folders above it.
		work = temp.newFolder("a", "work");
	}

	/** Runs java with the given class path and the words that follow it; returns what it printed. */
	private String start(String classPath, String... words) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath));
		command.addAll(Arrays.asList(words));
		File out = new File(temp.getRoot(), "out.txt");
		// Standard error is merged into standard output, and each start truncates out.txt. A
		// second call in the same test therefore reads only its own output.
		exitCode = new ProcessBuilder(command).directory(work).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		return new String(Files.readAllBytes(out.toPath()));
	}

	private static void assertLogs(File folder)
	{
		for(String name : new String[] { "debug", "reporting", "storageCommitments", "testing" })
		{
			assertTrue(name, new File(folder, "logs/" + name).isDirectory());
		}
	}

	@Test
	public void defaultStartReachesStandInThroughLauncherLoader() throws Exception
	{
		String out = start(CLASSES + File.pathSeparator + standIn.getRoot(), "lorratec.startup.Startup", "one", "two");
		assertEquals(out, 0, exitCode);
		assertTrue(out, out.contains("Startup: invoke method :start in class lorratec.startup.SplashAndStartup"));
		// The class is also on the -cp path, yet its defining loader is Startup's nested loader,
		// not the application loader.
		assertTrue(out, out.contains("start [one, two], defined by lorratec.startup.Startup$LorratecClassLoader"));
		assertLogs(work);
	}

	@Test
	public void integerResultIsExitCodeAndMissingClassFails() throws Exception
	{
		start(CLASSES + File.pathSeparator + new File("target/test-classes").getAbsolutePath(), "-Dlorratec.main.class=" + Exit.class.getName(), "lorratec.startup.Startup", "x");
		// 41 is 40 plus the one argument "x".
		assertEquals(41, exitCode);
		String out = start(CLASSES, "-Dlorratec.main.class=no.such.Start", "lorratec.startup.Startup");
		// An unknown start class ends the process with code 15 and the failure message.
		assertEquals(out, 15, exitCode);
		assertTrue(out, out.contains("Error: Startup failed, exiting..."));
	}

	@Test
	public void logFoldersOnMacAreUnderHome() throws Exception
	{
		File home = temp.newFolder("home");
		start(CLASSES + File.pathSeparator + standIn.getRoot(), "-Dos.name=Mac OS X", "-Duser.home=" + home, "lorratec.startup.Startup");
		assertEquals(0, exitCode);
		// On Mac the logs go under user.home/lorratec/tmrhe, and no logs folder is made in the
		// working folder.
		assertLogs(new File(home, "lorratec/tmrhe"));
		assertFalse(new File(work, "logs").exists());
	}

	@Test
	public void debugModeListsPropertiesFirst() throws Exception
	{
		String out = start(CLASSES + File.pathSeparator + standIn.getRoot(), "-Dlorratec.launcher.debug=true", "lorratec.startup.Startup");
		// \R accepts any line break. The output must open with the debug banner, then list
		// properties including the debug flag, and only later reach the invoke line.
		assertTrue(out, out.matches("(?s)\\[DEBUG MODE\\]\\R-- listing properties --\\R.*lorratec\\.launcher\\.debug=true\\R.*-- end listing properties --\\R.*Startup: invoke.*"));
	}

	@Test
	public void globalNameNamesDefaultJarFolder() throws Exception
	{
		// globalName=site1 in the working folder's static.lorratec.cfg selects the jar folder
		// more_classes_site1.
		Files.write(new File(work, "static.lorratec.cfg").toPath(), "globalName=site1\n".getBytes());
		File jar = new File(temp.newFolder("classes", "more_classes_site1"), "app.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry("lorratec/startup/SplashAndStartup.class"));
			out.write(Files.readAllBytes(new File(standIn.getRoot(), "lorratec/startup/SplashAndStartup.class").toPath()));
		}
		// standIn is left off the class path here, so the start can only succeed through the jar.
		String out = start(CLASSES, "lorratec.startup.Startup", "go");
		assertEquals(out, 0, exitCode);
		assertTrue(out, out.contains("start [go]"));
	}
}

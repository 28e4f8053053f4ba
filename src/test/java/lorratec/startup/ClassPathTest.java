/*
 * Checks how LorratecClassLoader collects jar URLs from the class path property, a definition file
 * and the lorratec.jar.dirs folders, and how preProcessFile expands %NAME% patterns in jar names.
 * Before each test the system properties are cloned, the class path is emptied and the jar folder
 * is pointed at "more" under a fresh temporary folder. After each test the saved properties are
 * put back. Each test writes zero-filled files there and compares getMoreURLs, made relative to
 * that folder, with the expected list.
 */
package lorratec.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lorratec.startup.Startup.LorratecClassLoader;

/**
 * The class path that {@link LorratecClassLoader} builds, in this JVM with the system properties set
 * by each test.
 */
public class ClassPathTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Properties saved;

	@Before
	public void setProperties()
	{
		// The whole clone is kept because tests also change os.name and the class path, which the
		// loader itself rewrites. Putting the saved object back undoes all of these changes.
		saved = (Properties) System.getProperties().clone();
		// The class path is emptied so the test JVM's own class path adds no URLs. The "more"
		// folder exists only in tests that write a jar into it.
		System.setProperty("java.class.path", "");
		System.setProperty("lorratec.jar.dirs", path("more"));
	}

	@After
	public void restoreProperties()
	{
		System.setProperties(saved);
	}

	private String path(String name)
	{
		return new File(temp.getRoot(), name).getPath();
	}

	private File file(String name, int size) throws IOException
	{
		File file = new File(temp.getRoot(), name);
		// Parent folders are created so that names such as lib/app.jar work without setup; the
		// content is size zero bytes.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	private void definitionFile(String... lines) throws IOException
	{
		// The file is first made empty, then overwritten with one line per argument, and the
		// property points the loader at it.
		Files.write(file("startup.def", 0).toPath(), Arrays.asList(lines));
		System.setProperty("startup.classpath.def.file", path("startup.def"));
	}

	/** The URLs of the new loader, relative to the temporary folder. */
	private List<String> urls() throws Exception
	{
		List<String> names = new ArrayList<String>();
		for(URL url : LorratecClassLoader.getMoreURLs())
		{
			// relativize returns the URI unchanged when it lies outside the temporary folder, so
			// such a URL stays absolute and fails the comparison.
			names.add(temp.getRoot().toURI().relativize(url.toURI()).getPath());
		}
		return names;
	}

	@Test
	public void classPathPatternTakesHighestBuild() throws Exception
	{
		file("lib/app-1.2-5.jar", 11);
		file("lib/app-1.2-12.jar", 11);
		file("lib/app-1.3-99.jar", 10);
		file("lib/app-1.3-x.jar", 11);
		System.setProperty("java.class.path", path("lib/app-%VER%-%BUILD%.jar"));
		// Only lib/app-1.2-12.jar is expected, so build 12 beats 5 by number rather than by text
		// order. Neither app-1.3-99.jar, written with 10 bytes instead of 11, nor app-1.3-x.jar is
		// chosen.
		assertEquals(Arrays.asList("lib/app-1.2-12.jar"), urls());
		// A bare name that matches no file in the working folder comes back unexpanded.
		assertEquals("app-%VER%-%BUILD%.jar", LorratecClassLoader.preProcessFile("app-%VER%-%BUILD%.jar"));
	}

	@Test
	public void patternWithoutMatchIsKeptAndRepeatedParameterFails() throws Exception
	{
		file("lib/app-1.2.jar", 10);
		// The only candidate, app-1.2.jar, is 10 bytes, and the pattern is returned exactly as
		// given.
		assertEquals(path("lib/app-%VER%.jar"), LorratecClassLoader.preProcessFile(path("lib/app-%VER%.jar")));
		try
		{
			// Naming the same parameter twice in one pattern must throw, and the message must name
			// that parameter.
			LorratecClassLoader.preProcessFile(path("lib/app-%VER%-%VER%.jar"));
			fail("parameter named twice");
		}
		catch(Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("'VER' is defined multiple times"));
		}
	}

	@Test
	public void tmPacsOnMacKeepsOnlyNewest() throws Exception
	{
		String older = file("lib/tm-pacs-7.2.1-900.jar", 11).getPath();
		String newest = file("lib/tm-pacs-7.2-1000-beta.jar", 11).getPath();
		System.setProperty("os.name", "Linux");
		// Older tm-pacs jars are dropped only on Mac. There the 7.2.1-900 jar maps to an empty
		// string, while 7.2-1000-beta, the newest here, is kept.
		assertEquals(older, LorratecClassLoader.preProcessFile(older));
		System.setProperty("os.name", "Mac OS X");
		assertEquals("", LorratecClassLoader.preProcessFile(older));
		assertEquals(newest, LorratecClassLoader.preProcessFile(newest));
		// A tm-pacs jar without a version, and a relative name that matches no file, both pass
		// through unchanged.
		String helper = file("lib/tm-pacs-helper.jar", 11).getPath();
		assertEquals(helper, LorratecClassLoader.preProcessFile(helper));
		assertEquals("tm-pacs-7.2-1.jar", LorratecClassLoader.preProcessFile("tm-pacs-7.2-1.jar"));
	}

	@Test
	public void definitionFileAddsJarsAndFolders() throws Exception
	{
		file("def/a.jar", 11);
		file("def/dir/b.jar", 11);
		// The line starting with # is skipped, so a.jar is listed only once, and a folder line
		// adds the jars inside that folder. The "more" folder is not created here, so it adds
		// nothing.
		definitionFile("#" + path("def/a.jar"), path("def/a.jar"), path("def/dir"));
		assertEquals(Arrays.asList("def/a.jar", "def/dir/b.jar"), urls());
	}

	@Test
	public void missingDefinitionFileKeepsJarFolder() throws Exception
	{
		file("more/c.jar", 11);
		System.setProperty("startup.classpath.def.file", path("missing.def"));
		// A definition file that does not exist is not an error, and the jar folder still
		// contributes its jar.
		assertEquals(Arrays.asList("more/c.jar"), urls());
	}

	@Test
	public void jarFolderIsScannedWithSubFolders() throws Exception
	{
		file("more/c.jar", 11);
		file("more/sub/d.jar", 11);
		List<String> urls = urls();
		// The list is sorted because the order within a scanned folder tree is not asserted.
		Collections.sort(urls);
		assertEquals(Arrays.asList("more/c.jar", "more/sub/d.jar"), urls);
	}

	@Test
	public void ignoredExtensionsSkipFilesAndFoldersInAnyCase() throws Exception
	{
		file("more/c.jar", 11);
		file("more/native.DLL", 11);
		file("more/.Svn/d.jar", 11);
		file("def/e.jar", 11);
		file("def/f.Ignore", 11);
		definitionFile(path("def/f.Ignore"), path("def/e.jar"));
		// native.DLL, the jar inside .Svn and the listed f.Ignore are all dropped despite their
		// mixed case. Definition file entries come before jar folder entries.
		assertEquals(Arrays.asList("def/e.jar", "more/c.jar"), urls());
	}

	@Test
	public void urlsComeInOrderAndExtendClassPath() throws Exception
	{
		File classPathJar = file("z/cp.jar", 11);
		File definitionJar = file("m/def.jar", 11);
		File folderJar = file("more/a.jar", 11);
		System.setProperty("java.class.path", classPathJar.getPath());
		definitionFile(definitionJar.getPath());
		assertEquals(Arrays.asList("z/cp.jar", "m/def.jar", "more/a.jar"), urls());
		// Besides returning the URLs, the loader appends each URL's path to java.class.path. The
		// class path jar therefore appears twice: once as first set and once in URI form.
		assertEquals(classPathJar.getPath() + File.pathSeparator + classPathJar.toURI().getPath() + File.pathSeparator + definitionJar.toURI().getPath()
				+ File.pathSeparator + folderJar.toURI().getPath(), System.getProperty("java.class.path"));
	}

	@Test
	public void loaderSearchesItsUrlsFirstThenFallsBack() throws Exception
	{
		// target/classes holds the compiled launcher, so Startup is among the loader's own URLs.
		System.setProperty("java.class.path", new File("target/classes").getAbsolutePath());
		try (URLClassLoader loader = new LorratecClassLoader(getClass().getClassLoader()))
		{
			// Startup is defined by the new loader itself rather than by its parent. The test
			// class is absent from the loader's URLs, so it comes back from the parent as the very
			// same Class.
			assertSame(loader, loader.loadClass(Startup.class.getName()).getClassLoader());
			assertSame(getClass(), loader.loadClass(getClass().getName()));
		}
	}
}

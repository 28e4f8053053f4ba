package lorratec.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Startup
{
	/** Static properties file, containing configuration entities. */
	public static final String STATIC_PROPERTIES = "static.lorratec.cfg";
	public static final String ENTIY_NAME_PROPERTY = "globalName";
	public static final String VERSION_PARAM = "VER";
	public static final String BUILD_NUMBER_PARAM = "BUILD";

	public static final String VM_OPT_MAIN_CLASS = "lorratec.main.class";
	public static final String VM_OPT_MAIN_METHOD = "lorratec.main.method";

	public static final String VM_OPT_LAUNCHER_DEBUG = "lorratec.launcher.debug";

	public static final String DEFAULT_MAIN_CLASS = "lorratec.startup.SplashAndStartup";
	public static final String DEFAULT_MAIN_METHOD = "start";

	public static final String TMRHE = "tmrhe";
	public static final String LORRATEC = "lorratec";

	private Startup()
	{
	}

	/**
	 * Builds the extended classpath and invokes the startup method of the main class
	 * ({@code SplashAndStartup} by default, see {@link #VM_OPT_MAIN_CLASS} and {@link #VM_OPT_MAIN_METHOD}).
	 *
	 * @param args
	 *           passed to the startup method
	 * @throws Exception
	 *            on error
	 */
	public static void main(String[] args) throws Exception
	{
		Properties props;

		try
		{
			if("true".equalsIgnoreCase(System.getProperty(VM_OPT_LAUNCHER_DEBUG)))
			{
				System.out.println("[DEBUG MODE]");
				System.out.println("-- listing properties --");

				props = System.getProperties();
				for(Object key : props.keySet())
				{
					System.out.println(key + "=" + props.getProperty((String) key));
				}
				System.out.println("-- end listing properties --");
			}

			LorratecClassLoader lorratecClassLoader = new LorratecClassLoader(Startup.class.getClassLoader());

			// Use the Lorratec class loader as context class loader
			Thread.currentThread().setContextClassLoader(lorratecClassLoader);

			// Try to load Startup class
			String className = System.getProperty(VM_OPT_MAIN_CLASS, DEFAULT_MAIN_CLASS);
			Class<?> launcherClass = lorratecClassLoader.loadClass(className);
			if(launcherClass == null)
			{
				System.err.println("Error: Startup: Impossible to find startup class :" + className);
				System.err.println("Error: Startup failed, exiting...");
				System.exit(9999);
			}

			// Try to get "Running" method
			String methodName = System.getProperty(VM_OPT_MAIN_METHOD, DEFAULT_MAIN_METHOD);
			Method startMethod = launcherClass.getMethod(methodName, new Class[] { String[].class });
			if(startMethod == null)
			{
				System.err.println("Error: Startup: Impossible to find startup method :" + methodName + " in class " + className);
				System.err.println("Error: Startup failed, exiting");
				System.exit(9999);
			}

			// Create logs directory if necessary
			createLogsDirectory();

			// Invoke Startup class
			System.out.println("Startup: invoke method :" + methodName + " in class " + className);
			// The start method must be public, static and take a String[]; the receiver argument
			// is ignored for static methods. An Integer result becomes the exit code. Otherwise
			// main returns and the JVM lives on while non-daemon threads run.
			Object exitCode = startMethod.invoke(launcherClass, new Object[] { args });
			if(exitCode instanceof Integer)
			{
				System.exit(((Integer) exitCode).intValue());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.err.println("Error: Startup: " + ex);
			System.err.println("Error: Startup failed, exiting...");
			// On POSIX systems the parent only sees the low 8 bits: 9999 & 0xFF = 15.
			System.exit(9999);
		}
	}

	/**
	 * Creates the logs directories; on Mac OS X they are placed under the user's lorratec/tmrhe folder.
	 */
	private static void createLogsDirectory()
	{
		// "logs" must come first: createDirectory does not create missing parents.
		createLogDirectory("logs");
		createLogDirectory("logs" + File.separator + "debug");
		createLogDirectory("logs" + File.separator + "reporting");
		createLogDirectory("logs" + File.separator + "storageCommitments");
		createLogDirectory("logs" + File.separator + "testing");
	}
	
	private static void createLogDirectory(String directoryName)
	{
		if(LorratecClassLoader.isMacOsX())
		{
			String userHome = System.getProperty("user.home");
			Path path = Paths.get(userHome + File.separator + LORRATEC + File.separator + TMRHE);

			// With NOFOLLOW_LINKS, a symbolic link at this path counts as existing.
			if(Files.notExists(path, LinkOption.NOFOLLOW_LINKS))
			{
				try
				{
					// Parent before child, for the same reason as the ordering in
					// createLogsDirectory.
					createFile(userHome + File.separator + LORRATEC);
					createFile(userHome + File.separator + LORRATEC + File.separator + TMRHE);

				}
				catch(IOException e)
				{
					System.err.println("Something went wrong while creating the directory : " + Arrays.toString(e.getStackTrace()));
				}
			}
			directoryName = userHome + File.separator + LORRATEC + File.separator + TMRHE + File.separator + directoryName;
		}
		try
		{
			createFile(directoryName);
		}
		catch(IOException e)
		{
			System.err.println("Something went wrong while creating the logs directory : " + Arrays.toString(e.getStackTrace()));
		}
	}

	private static void createFile(String filePath) throws IOException
	{
		try
		{
			// Any existing entry at the path, even a regular file, counts as success. A missing
			// parent raises an IOException that is left to the caller.
			Files.createDirectory(Paths.get(filePath));
		}
		catch(FileAlreadyExistsException e)
		{
			// do nothing, the expected result is already here.
		}
	}

	/**
	 * Class loader whose URLs are built once at construction from the class path, the definition
	 * file and the jar directory.
	 */
	public static class LorratecClassLoader extends URLClassLoader
	{
		/** System property holding the java classpath */
		private static final String VM_OPT_JAVA_CLASS_PATH = "java.class.path";
		/** Extra folder containing jars */
		private static final String VM_OPT_JAR_DIR = "lorratec.jar.dirs";
		/** List of extenstion to ignore at load time */
		private static final String VM_OPT_IGNORED_EXTENSIONS = "lorratec.classpath.ignored.extensions";
		/** File listing extra jars and folders to add to the classpath, one per line */
		private static final String VM_OPT_CLASSPATH_DEFINITION_FILE = "startup.classpath.def.file";
		/** default relative path to the directory used to load all the jars */
		private static final String DEFAULT_JAR_DIR = "../../classes/more_classes";
		/** default relative path to the directory used to load all the jars dynamically for MacOSX */
		private static final String DEFAULT_JAR_DIR_OSX = "../../../Java/more_classes";  
		/** default ignored extensions */
		private static final String DEFAULT_IGNORED_EXTENSIONS = ".dll" + File.pathSeparator + ".dylib" + File.pathSeparator + ".ignore" + File.pathSeparator + ".svn" + File.pathSeparator + ".classpath";
		/** default classpath definition file */
		private static final String DEFAULT_CLASSPATH_DEF_FILE = "startup.classPath";

		/** Default class loader */
		private final ClassLoader currentClassLoader;

		static final class JarComparator implements Comparator<Jar>
		{
			@Override
			public int compare(Jar j1, Jar j2)
			{
				int n1 = j1.getBuildNumber();
				int n2 = j2.getBuildNumber();
				// Ascending by build number; a missing or unparsable build counts as 0.
				return n1 - n2;
			}
		}

		/**
		 * One candidate file with the placeholder values captured from its name.
		 */
		static class Jar
		{
			String filename;
			Map<String, String> properties = new HashMap<String, String>();

			public Jar(String filename)
			{
				this.filename = filename;
			}

			public void setProperty(String name, String value)
			{
				properties.put(name, value);
			}

			public int getBuildNumber()
			{
				int ret = 0;
				String str = properties.get(BUILD_NUMBER_PARAM);
				if(str != null)
				{
					try
					{
						ret = Integer.parseInt(str);
					}
					catch(NumberFormatException ex)
					{
						System.err.println("Startup: warning: jar '" + filename + "' has bad build number: '" + str + "'");
					}
				}
				return ret;
			}

			public String getFilename()
			{
				return filename;
			}

			public String getProperty(String name)
			{
				return properties.get(name);
			}
		}

		public LorratecClassLoader(ClassLoader currentClassLoader) throws Exception
		{
			// The parent is null rather than the given loader, so after the bootstrap classes this
			// loader searches its own URLs first. It therefore defines classes from
			// java.class.path itself, and only on a miss does it fall back to currentClassLoader.
			super(getMoreURLs(), null);
			this.currentClassLoader = currentClassLoader;
		}

		public static URL[] getMoreURLs() throws Exception
		{
			List<URL> urls = new ArrayList<URL>();
			Properties properties = new Properties();
			String entityName = null;

			try (FileReader fileReader = new FileReader(STATIC_PROPERTIES))
			{
				properties.load(fileReader);

				entityName = properties.getProperty(ENTIY_NAME_PROPERTY);
			}
			catch(IOException e)
			{
				// entityName stays null here, so no suffix is added to the default jar directory.
				System.err.println("Impossible to find property '" + ENTIY_NAME_PROPERTY + "' from '" + STATIC_PROPERTIES + "': " + e);
			}

			String additionalDirsProperty;
			if (isMacOsX())
			{
				// Without the system property, the default directory gets "_" plus globalName,
				// e.g. "../../classes/more_classes_site1". An explicit property is used as given,
				// with no suffix.
				additionalDirsProperty = System.getProperty(VM_OPT_JAR_DIR, DEFAULT_JAR_DIR_OSX+ (entityName != null ? "_" + entityName : ""));
			} 
			else
			{
				additionalDirsProperty = System.getProperty(VM_OPT_JAR_DIR, DEFAULT_JAR_DIR + (entityName != null ? "_" + entityName : ""));
			}
			System.out.println("Additional Classes 'lorratec.jar.dirs' folder: '" + additionalDirsProperty + "'");

			String classpathDefinitionFile = System.getProperty(VM_OPT_CLASSPATH_DEFINITION_FILE);
			if(classpathDefinitionFile == null)
			{
				classpathDefinitionFile = DEFAULT_CLASSPATH_DEF_FILE;
			}

			String ignoredExtensions = System.getProperty(VM_OPT_IGNORED_EXTENSIONS, DEFAULT_IGNORED_EXTENSIONS);
			List<String> ignoredExtensionsList = new ArrayList<String>();
			// Entries are separated like class path entries, ':' or ';' depending on the platform.
			for(String extension : ignoredExtensions.split(File.pathSeparator))
			{
				System.out.println("Ignore extension : " + extension);
				ignoredExtensionsList.add(extension);
			}

			// Load all jars of the java.class.path property
			String classPath = System.getProperty(VM_OPT_JAVA_CLASS_PATH);
			if(classPath != null)
			{
				// URL order decides precedence: class path entries first, then the definition
				// file, then the jar directory.
				for(String file : classPath.split(File.pathSeparator))
				{
					file = preProcessFile(file);
					// An empty result means the entry was superseded by a newer jar and is
					// skipped.
					if (!file.isEmpty())
					{
						System.out.println("Add jar from classpath : " + file);
						try
						{
							urls.add(new File(file).toURI().toURL());
						}
						catch(MalformedURLException e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			// Load jar of def file
			findJarsFromConfig(classpathDefinitionFile, urls, ignoredExtensionsList);

			// Load all jars defined in folder defined
			findJarsOfDir(additionalDirsProperty, urls, ignoredExtensionsList);

			// Reset property java.class.path with the new values
			for(URL url : urls)
			{
				// Every URL is appended, including those taken from the original class path.
				// Values use the URL path form, where an existing directory ends with '/'.
				classPath += File.pathSeparator + url.getPath();
			}
			System.setProperty(VM_OPT_JAVA_CLASS_PATH, classPath);

			return urls.toArray(new URL[urls.size()]);
		}

		/**
		 * @param path
		 *           path to potentially resolve
		 * @return if path contains some config pattern, return the instance with highest build number
		 * @throws Exception
		 *            if path contains malformed patterns
		 */
		static String preProcessFile(String path) throws Exception
		{
			String ret;

			// Only the file name part is treated as a pattern; the directory must be literal.
			if(path.contains("%")) // potential pattern
			{
				File f = new File(path);
				String jarName = f.getName();
				String dir = f.getParent() != null ? f.getParent() : "."; // a bare file name lies in the working folder

				List<String> paramList = getParameters(jarName);

				Pattern pattern = createPattern(jarName, paramList);

				String[] files = getMatchingFiles(dir, pattern);

				List<Jar> jarList = retrieveJarInfo(paramList, pattern, files);
				Collections.sort(jarList, new JarComparator()); // sort by ascending order of build number

				if(!jarList.isEmpty())
				{
					// The list is sorted ascending, so the last element has the highest build.
					// Collections.sort is stable, so equal builds keep the File.list order.
					ret = dir + File.separator + jarList.get(jarList.size() - 1).getFilename(); // retrieve the most recent jar file
					System.out.println(String.format("Startup: replacing pattern '%s' by '%s'", path, ret));
				}
				else
				{
					System.err.println("Startup: warning no matching jars found for pattern: '" + path + "'");
					ret = path; // return original value when no match
				}
			}
			else if (isMacOsX() && path.contains("tm-pacs"))
			{
				File f = new File(path);
				String jarName = f.getName();
				String dir = f.getParent() != null ? f.getParent() : "."; // a bare file name lies in the working folder
				
				List<String> paramList = getParameters("tm-pacs-%VER%%MINOR_VERSION%%PATCH_VERSION%-%BUILD%%BETA%.jar");

				// Example: "tm-pacs-7.2.1-1234.jar" gives VER=7.2, MINOR_VERSION=.1, no
				// PATCH_VERSION, BUILD=1234 and no BETA. Minor and patch parts are a single digit
				// each.
				Pattern pattern = createPattern("tm-pacs-%VER%%MINOR_VERSION%%PATCH_VERSION%-%BUILD%%BETA%.jar", paramList);

				String[] files = getMatchingFiles(dir, pattern);

				List<Jar> jarList = retrieveJarInfo(paramList, pattern, files);
				Collections.sort(jarList, new JarComparator()); // sort by ascending order of build number

				if(!jarList.isEmpty())
				{
					// keep only the most recent product jar, drop the older ones
					if (jarList.get(jarList.size()-1).getFilename().equals(jarName))
					{
						ret = dir + File.separator + jarList.get(jarList.size()-1).getFilename(); // retrieve the most recent jar file						
					}
					else if (pattern.matcher(jarName).matches()) // an older product jar
					{
						ret = ""; 
					}
					else // another jar, such as a helper next to the product jar
					{
						ret = path;
					}
				}
				else
				{
					ret = path; 
				}							
			}
			else // simple jar definition
			{
				ret = path;
			}

			return ret;
		}

		protected static Pattern createPattern(String jarName, List<String> paramList)
		{
			String regexp = jarName;
			// Dots are escaped first so that the dots inside the regexes inserted below stay
			// wildcards-free literals of their own.
			regexp = regexp.replace(".", "\\.");
			regexp = regexp.replace("%"+VERSION_PARAM+"%", "(\\d+\\.\\d+){1}"); 
			regexp = regexp.replace("%MINOR_VERSION%", "(\\.\\d)?");
			regexp = regexp.replace("%PATCH_VERSION%", "(\\.\\d)?");
			regexp = regexp.replace("%"+BUILD_NUMBER_PARAM+"%", "(\\d+){1}");
			regexp = regexp.replace("%BETA%", "(-beta)?");
			// Must run after the named placeholders: "%VER%%MINOR_VERSION%" contains "%%", so
			// replacing it first would break the named ones.
			regexp = regexp.replace("%%", "([^-]*?)");
			return Pattern.compile(regexp);
		}

		static List<Jar> retrieveJarInfo(List<String> paramList, Pattern pattern, String[] files)
		{
			List<Jar> jarList = new ArrayList<Jar>();
			for(String filename : files)
			{
				Jar jar = new Jar(filename);
				Matcher matcher = pattern.matcher(filename);
				if(matcher.matches())
				{
					// Group i+1 is paired with parameter i by position. This holds only while each
					// placeholder yields exactly one capture group, in the order getParameters
					// found them.
					for(int i = 0; i < matcher.groupCount() && i < paramList.size(); ++i)
					{
						jar.setProperty(paramList.get(i), matcher.group(i + 1));
					}
					jarList.add(jar);
				}
			}
			return jarList;
		}

		static String[] getMatchingFiles(String dir, final Pattern pattern)
		{
			File dirFile = new File(dir);
			String[] files = dirFile.list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					return pattern.matcher(name).matches();
				}
			});

			// File.list returns null when dir is not a readable directory.
			if(files == null)
			{
				System.err.println("Startup: warning: path not found '" + dir + "'");
				files = new String[0];
			}

			List<String> selectedFiles = new ArrayList<String>();

			// Ignore files too small to be real jars
			for(String file : files)
			{
				// Files of 10 bytes or less are skipped; length() is also 0 for a file that
				// vanished.
				if(new File(dir, file).length() > 10)
				{
					selectedFiles.add(file);
				}
				else
				{
					System.out.println("Potential JAR file ignored because empty file [" + new File(dir, file) + "]");
				}
			}
			return selectedFiles.toArray(new String[selectedFiles.size()]);
		}

		/**
		 * 
		 * @param jarName
		 *           file name with potential patterns
		 * @return list of parameters found for pattern. No duplicates allowed.
		 * @throws Exception
		 *            when duplicate parameters are found
		 */
		static List<String> getParameters(String jarName) throws Exception
		{
			List<String> paramList = new ArrayList<String>();
			// get parameter name
			Pattern parameterRegexp = Pattern.compile("%(([^-]*?))%"); // read as a sequence of couples "%...%"
			Matcher matcher = parameterRegexp.matcher(jarName);
			while(matcher.find())
			{
				String param = matcher.group(1);
				// Duplicates are rejected because retrieveJarInfo maps groups to names by
				// position.
				if(paramList.contains(param))
				{
					throw new Exception("Parameter '" + param + "' is defined multiple times in jar pattern: '" + jarName + "'");
				}
				paramList.add(param);
			}
			return paramList;
		}

		/**
		 * Read jars in a directory and add them in the URL list.
		 *
		 * @param dirPath
		 *           directory containing jars
		 * @param urls
		 *           list receiving the URLs of the jars found
		 * @param ignoredExtensions
		 *           extensions of files to skip
		 */
		private static final void findJarsOfDir(String dirPath, List<URL> urls, List<String> ignoredExtensions)
		{
			System.out.println("Add jars from directory : " + dirPath);
			File additionalDirectory = new File(dirPath);

			if(additionalDirectory.isDirectory() && additionalDirectory.canRead())
			{
				String[] fileNames = additionalDirectory.list();

				for(String fileName : fileNames)
				{
					try
					{
						File file = new File(additionalDirectory, fileName);

						boolean ignore = isFileIgnored(file, ignoredExtensions);

						if(!ignore)
						{
							if(file.isDirectory())
							{
								// Subdirectories are scanned recursively with the same ignore
								// rules.
								findJarsOfDir(file.getPath(), urls, ignoredExtensions);
							}
							else
							{
								System.out.println("* Add jar : " + file.getAbsolutePath());
								URL url = file.toURI().toURL();
								urls.add(url);
							}
						}
					}
					catch(MalformedURLException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Read configuration file and add jars in the urls list.
		 *
		 * @param configFileName
		 *           file listing jars and directories, one per line
		 * @param urls
		 *           list receiving the URLs of the jars found
		 * @param ignoredExtensions
		 *           extensions of files to skip
		 */
		private static final void findJarsFromConfig(String configFileName, List<URL> urls, List<String> ignoredExtensions)
		{
			// A missing default definition file is silent. A missing file named through the
			// property is attempted and its failure is printed.
			if(DEFAULT_CLASSPATH_DEF_FILE.equalsIgnoreCase(configFileName) && !new File(configFileName).exists())
			{
				System.out.println("No additional classpath definition file present");
				return; // Exit method
			}

			File configFile = new File(configFileName);

			System.out.println("Add jars from configuration file : " + configFile.getAbsolutePath());

			BufferedReader reader = null;

			try
			{
				reader = new BufferedReader(new FileReader(configFile));
				String line;

				while((line = reader.readLine()) != null)
				{
					// Lines starting with '#' are comments; each other line is a jar or a
					// directory to scan.
					if(!line.startsWith("#"))
					{
						File file = new File(line);

						boolean ignore = isFileIgnored(file, ignoredExtensions);

						if(!ignore)
						{
							if(file.isDirectory())
							{
								findJarsOfDir(file.getPath(), urls, ignoredExtensions);
							}
							else
							{
								System.out.println("* Add jar : " + file.getAbsolutePath());
								URL url = file.toURI().toURL();
								urls.add(url);
							}
						}
					}
				}

				reader.close();
			}
			catch(Exception e)
			{
				System.out.println("Could not read classpath configuration path: " + e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		private static boolean isFileIgnored(File file, List<String> ignoredExtensions)
		{
			for(String extension : ignoredExtensions)
			{
				// The suffix match ignores case and applies to directories too, so a ".svn" folder
				// is not descended into. An empty extension matches every name. Setting the
				// property to "" therefore ignores everything.
				if(file.getName().toUpperCase().endsWith(extension.toUpperCase()))
				{
					System.out.println("* IGNORE : " + file.getAbsolutePath());
					return true;
				}
			}
			return false;
		}

		/**
		 * Check OS is MacOSX.
		 *
		 * @return true if current OS is MacOSX
		 */
		public static boolean isMacOsX()
		{
			String osName = System.getProperty("os.name");
			return(osName != null) && (osName.equalsIgnoreCase("Mac OS X"));
		}

		/**
		 * Synchronized like the inherited method, so two threads never define the same class twice
		 * here.
		 */
		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			// fall back to the default class loader when the class is not found
			try
			{
				return super.loadClass(name, resolve);
			}
			catch(ClassNotFoundException e)
			{
				// Fallback for names missing from every URL; the resolve flag is not passed on.
				return currentClassLoader.loadClass(name);
			}
		}
	}
}

package com.elravel.ivyberry.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Downloads the cached files and runs the configured main class.
 */
public class Loader implements ExceptionHandler {

	@Override
	public final void handleError(Exception ex) {
		ex.printStackTrace();
		JOptionPane.showMessageDialog(null, "Sorry, an " + ex.getClass().getSimpleName() + " occured while loading.",
																	"Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Takes run parameters and parses them into a useful format.
	 */
	public static void main(String[] args) {
		String configUrl = null, cacheName = "", cacheUrl = "", mainClass = "";
		String[] arguments = null;
		int start = 0;
		for (int i = 0; i < args.length; ++i) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("-configurl")) {
				configUrl = args[++i];
			}
			if (arg.equalsIgnoreCase("-cachename")) {
				cacheName = args[++i];
			} else if (arg.equalsIgnoreCase("-cacheurl")) {
				cacheUrl = args[++i];
			} else if (arg.equalsIgnoreCase("-mainclass")) {
				mainClass = args[++i];
			} else if (arg.equalsIgnoreCase("-arguments")) {
				start = i + 1;
				break;
			}
		}

		// Everything after "-arguments" is passed on to the main class.
		List<String> tempArguments = new ArrayList<String>();
		for (int j = 0; j < args.length - start; ++j)
			tempArguments.add(args[j + start]);
		arguments = tempArguments.toArray(new String[tempArguments.size()]);
		new Loader().run(configUrl, cacheName, cacheUrl, mainClass, arguments);
	}

	/**
	 * Compares and downloads the changes, then runs the main class.
	 */
	private void run(String configUrl, String cacheName, String cacheUrl, String mainClass, String[] arguments) {
		try {
			/*
			 * If a config url is given, we download the config and use it instead of the
			 * command line values. The format is alternating lines of a key and its value.
			 */
			String title = "Loader";

			if (configUrl != null) {
				URL url = new URL(configUrl);
				InputStream is = url.openStream();
				byte[] configData = ProgressListener.readAll(is);
				is.close();
				PropertyMap config = PropertyMap.parse(new String(configData), "\n");
				cacheName = config.getProperty("cacheName");
				cacheUrl = config.getProperty("cacheUrl");
				mainClass = config.getProperty("mainClass");
				String argumentsString = config.getProperty("arguments");
				String titleString = config.getProperty("loaderTitle");

				if (titleString != null && !titleString.equalsIgnoreCase("")) {
					title = titleString;
				}
				if (argumentsString != null && !argumentsString.equalsIgnoreCase("")) {
					arguments = argumentsString.split(" ");
				}
				String strLength = config.getProperty("argLength");
				Integer length = strLength != null && !strLength.equalsIgnoreCase("") ?
												 Integer.parseInt(strLength) : null;
				int argLength = length == null ? 0 : length.intValue();
				if (argLength != 0) {
					arguments = new String[argLength];
					for (int i = 0; i < argLength; ++i)
						arguments[i] = config.getProperty("arg" + i);
				}
			}

			// Initialize the cache, download any new files.
			CacheFetcher cf = new CacheFetcher(cacheName, cacheUrl, this);
			LoaderFrame frame = new LoaderFrame();
			frame.setTitle(title);
			cf.init(0);
			List<IndexEntry> list = cf.listEntries("/code/");
			int i = 1;
			for (IndexEntry e : list) {
				ResourceRequest request = cf.requestEntry(e.index);
				if (!request.isReady()) {
					frame.setVisible(true);
					frame.setText("Downloading update (" + i + " of " + list.size() + ") ...");
					cf.setListener(new ProgressListener(this, frame));
					while (!request.isReady()) {
						try {
							Thread.sleep(200);
						} catch (Exception ex) {}
					}
				}
				++i;
			}
			frame.setVisible(false);

			// Unpack the downloaded files to the directory for loading.
			String codeDir = cf.getDirectory() + "code" + File.separator;
			File file = new File(codeDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			List<URL> jarUrls = new ArrayList<URL>();
			for (IndexEntry e : list) {
				// Get the real path to the file; converting the index path which uses '/'
				// to it's local system's path.
				String path = e.path.substring("/code/".length(), e.path.length());
				path = path.replaceAll(Pattern.quote("/"), File.separator);
				file = new File(codeDir + path);
				if (!isInsideDirectory(new File(codeDir), file)) {
					continue;
				}
				File folder = file.getParentFile();
				if (!folder.exists()) {
					folder.mkdirs();
				}
				byte[] data = cf.requestEntry(e.index).getData();
				try {
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.flush();
					out.close();
				} catch (Exception ex) {}
				if (e.path.endsWith(".jar")) {
					jarUrls.add(file.toURI().toURL());
				}
			}

			// Load the unpacked jars and run the main class.
			ClassLoader loader = URLClassLoader.newInstance(jarUrls.toArray(new URL[0]),
						Loader.this.getClass().getClassLoader());

			try {
				String loaderDir = getJarDirectory();
				System.getProperties().setProperty("com.elravel.loaderjar", loaderDir);
			} catch (Exception ex) {}

			Class gameClass = loader.loadClass(mainClass);
			if (gameClass == null) {
				System.out.println("Cannot find class.");
			}
			Method mainMethod = gameClass.getDeclaredMethod("main", String[].class);
			mainMethod.invoke(null, new Object[] { arguments });

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				JOptionPane.showMessageDialog(null, "Sorry, an " + ex.getClass().getSimpleName() + " occured.",
						"Error", JOptionPane.ERROR_MESSAGE);
			} catch (Exception ignored) {
			}
			System.exit(0);
		}
	}

	// Returns whether the given file lies within the given directory.
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	// Returns the directory of the jar which this application is running from.
	private String getJarDirectory() {
		try {
			String classLoc = this.getClass().getName().replace('.', '/');
			String clazzPath = this.getClass().getResource("/" + classLoc + ".class").toString();
			clazzPath = clazzPath.replace('/', File.separatorChar);
			clazzPath = clazzPath.substring(0, clazzPath.indexOf(".jar") + 4);
			clazzPath = clazzPath.substring(clazzPath.lastIndexOf(':') - 1);
			clazzPath = clazzPath.substring(0, clazzPath.lastIndexOf(File.separatorChar) + 1);
			if (clazzPath.startsWith("e:")) {
				clazzPath = clazzPath.substring(2);
			}
			return clazzPath;
		} catch (Exception ex) {
			return null;
		}
	}
}

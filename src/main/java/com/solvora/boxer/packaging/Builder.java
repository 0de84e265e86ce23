/*
 * Packages a project into a JAR, optionally signs it and writes digest files beside it, then
 * optionally bundles the result into a zip, tar or gzipped tar distribution archive. generate
 * drives the whole run. buildProject walks the project's classpath entries and include rules and
 * fills a PackageManifest with JAR entries and Class-Path items, plus a map from each file to its
 * path in the distribution archive. buildJAR turns that manifest into the JAR file, and
 * buildDistro turns the map into the archive. A referenced project is built recursively with its
 * own manifest and JAR. Every message goes either to the packager window or to a PrintStream. A
 * shared cancel flag is checked between entries and files so a run can stop early.
 */
package com.solvora.boxer.packaging;

import com.solvora.Boxer;
import com.solvora.Config;
import com.solvora.Filename;
import com.solvora.Runner;
import com.solvora.archive.TapeArchive;
import com.solvora.boxer.ClasspathEntry;
import com.solvora.boxer.FileHandlingChoice;
import com.solvora.boxer.FileTypeConfig;
import com.solvora.boxer.GUI;
import com.solvora.boxer.IncludeSpecConfig;
import com.solvora.boxer.LibraryHandlingChoice;
import com.solvora.boxer.Project;
import com.solvora.boxer.ProjectHandlingChoice;
import com.solvora.boxer.SigningProperties;
import com.solvora.mime.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One instance runs one packaging job; the signing details it loads stay cached in the instance
 * for every JAR it signs.
 */
public class Builder
{
/**
 * Loaded by signJar on first use and then kept, so later JARs in the same build, such as
 * referenced projects' JARs, reuse the same keystore details.
 */
private SigningProperties ksInfo;
/**
 * Set by cancel(); the build loops check it between entries and files and return early, and
 * generate then writes neither a JAR nor an archive.
 */
private boolean cancel;
/**
 * True once anything has been printed since the last blank line; println() with no argument reads
 * it so that runs of blank lines collapse to one.
 */
private boolean emptyIsOkay;
private final Project project;
private final ProjectPackager projectPackager;
private final PrintStream output;
/**
 * Used to decode the base64 description values from the project configuration.
 */
private static final Charset utf8;

static
{
	utf8 = Charset.forName("UTF-8");
}

/**
 * Constructor for the windowed tool: messages go to the packager's output text area, and signing
 * can prompt through its GUI.
 */
Builder(Project project, ProjectPackager packager)
{
	this.project = project;
	this.projectPackager = packager;
	output = null;
}

/**
 * Constructor for console use: messages go to the given stream, and signing gets no GUI to prompt
 * with.
 */
Builder(Project project, PrintStream out)
{
	this.project = project;
	output = out;
	projectPackager = null;
}

/**
 * Interactive password time is reset at the start and subtracted at the end, so the reported total
 * covers only packaging work. The manifest and distribution map created here are filled by
 * buildProject and read by buildJAR. buildJAR also adds the JAR itself to the map before
 * buildDistro reads it.
 */
public void generate() throws IOException
{
	long startTime;

	startTime = System.currentTimeMillis();
	SigningProperties.resetInteractiveTime();
	cancel = false;
	clear();
	{
		String heading;
		String longInfo;
		Config config;
		File outPath;
		boolean createdOutPath;
		Map<File,String> distributionFiles;
		PackageManifest packageManifest;
		String outputPath;

		config = project.config();

		// The output folder comes from outpath, with the user's home directory passed as the
		// default, and a leading tilde is resolved before the folder is created.
		outputPath = config.get("outpath",System.getProperty("user.home"));
		outPath = Filename.resolveTilde(outputPath);
		// mkdirs returns false when it created nothing, for example because the folder already
		// exists, and that picks the 'Using' message below.
		createdOutPath = outPath.mkdirs();

		println("Packaging project '"+project+"'");
		// Both descriptions are stored base64-encoded and are decoded as UTF-8 text before
		// printing.
		heading = new String(Base64.decode(config.get("description-short","").getBytes()),utf8);
		if(heading.length()>0)
			println("Heading: "+heading);
		longInfo = new String(Base64.decode(config.get("description-long","").getBytes()),utf8);
		if(longInfo.length()>0)
		{
			println("Description:");
			println(longInfo);
		}
		if(createdOutPath)
		{
			// Only a newly created folder gets read, write and execute rights limited to the
			// owner; an existing folder's permissions are left alone.
			outPath.setReadable(true,true);
			outPath.setWritable(true,true);
			outPath.setExecutable(true,true);
			println("\tCreated output directory: "+outPath);
		}
		else
			println("\tUsing output directory: "+outPath);
		// Insertion order is kept, so the zip and tar archives list files in the order
		// buildProject and buildJAR added them.
		distributionFiles = new LinkedHashMap<>();
		packageManifest = new PackageManifest();
		buildProject(project,outPath,"",packageManifest,distributionFiles);
		// A cancelled walk leaves a partial manifest, so no JAR is written from it.
		if(cancel)
			return;
		buildJAR(project,outPath,packageManifest,distributionFiles);
		if(config.get("create-distro-file",false))
			buildDistro(project,distributionFiles);
	}
	{
		long interactiveTime;
		long totalTime;

		interactiveTime = SigningProperties.getInteractiveTime();
		// Example: 12.5 s elapsed with 4.2 s spent waiting for passwords reports 8.300 seconds.
		totalTime = (System.currentTimeMillis()-startTime-interactiveTime);
		if(interactiveTime>0)
		{
			println();
			print("Waited "+String.format("%1.3f seconds",(double)interactiveTime/1000)
				+" for password input (not included in total below).");
		}
		println();
		print("Finished packaging project '"
			+project+"' in "+String.format("%1.3f seconds.",(double)totalTime/1000));
	}
}

/**
 * Fills the manifest and the distribution map for one project in a fixed order. It makes four
 * classpath passes (output folders, referenced projects, libraries, plain source folders) and then
 * applies the includes list. outQualifier is this project's folder relative to the top JAR, used
 * to place referenced projects' files; it is empty for the top project.
 */
private void buildProject(Project outProject, File outPath,
	String outQualifier, PackageManifest manifest, Map<File,String> distroFiles) throws IOException
{
	Config mainConfig;

	mainConfig = outProject.config();
	for(ClasspathEntry proCpe:outProject.classpathEntries())
	{
		// Output folders hold compiled classes. processFiles is told to include by default, so
		// every file goes in unless a <name>-binaries rule ignores it or places it elsewhere. The
		// empty default list still lets the folder be walked.
		if("output".equals(proCpe.kind()))
		{
			List<String> rawConfigs;

			rawConfigs = mainConfig.get(proCpe.name()+"-binaries",List.of(),null);
			if(rawConfigs!=null)
			{
				List<FileTypeConfig> configs;

				configs = new ArrayList<>();
				for(String rawConfig:rawConfigs)
				{
					// Blank lines in a rule list are skipped rather than parsed.
					if(rawConfig.trim().length()>0)
					{
						FileTypeConfig sc;

						sc = outProject.createFileTypeConfig(rawConfig);
						configs.add(sc);
					}
				}
				processFiles(proCpe.path(),proCpe,configs,manifest,distroFiles,true);
			}
		}
		if(cancel)
			return;
	}
	for(ClasspathEntry proCpe:outProject.classpathEntries())
	{
		// Each referenced project is handled by its <name>-ref setting, which defaults to
		// REFERENCE when unset; valueOf throws IllegalArgumentException on an unknown name.
		if("src".equals(proCpe.kind()) && proCpe.isProjectReference())
		{
			Project iProject;

			iProject = outProject.workspace().findProject(proCpe.projectName());
			{
				String rawChoice;
				ProjectHandlingChoice choice;

				rawChoice = mainConfig.get(proCpe.name()+"-ref",(String)null);
				choice = (rawChoice==null)?ProjectHandlingChoice.REFERENCE
					:ProjectHandlingChoice.valueOf(rawChoice);
				println();
				print("Project '"+proCpe.projectName()+"':");
				switch(choice)
				{
					case REFERENCE:
						if(iProject!=null)
						{
							String out;
							File outPath2;
							String outQualifier2;
							Map<File,String> retFiles;
							File outFile;
							PackageManifest pathManifest;

							// The referenced project is built recursively into its own subfolder,
							// with a fresh manifest and its own JAR, and that JAR becomes a
							// Class-Path item of this one. Example: qualifier empty and root mods
							// gives mods; a nested root core under mods gives mods/core.
							println(" Referencing as an external resource");
							out = mainConfig.get(proCpe.name()+"-root","").trim();
							outPath2 = new File(outPath,out);
							outPath2.mkdirs();
							// Class-Path items are relative to the JAR, so a top-level qualifier has no
							// leading '/'.
							outQualifier2 = (outQualifier.length()>0)?new File(outQualifier,out).toString():out;
							retFiles = new HashMap<>();
							pathManifest = new PackageManifest();
							buildProject(iProject,outPath2,outQualifier2,pathManifest,retFiles);
							if(cancel)
								return;
							outFile = buildJAR(iProject,outPath2,pathManifest,retFiles);
							// The referenced project's distribution files move under the same
							// subfolder. Example: qualifier mods and an entry mapped to core.jar
							// give mods/core.jar.
							for(Map.Entry<File,String> fileAddition:retFiles.entrySet())
							{
								if(outQualifier2.length()>0)
								{
									distroFiles.put(fileAddition.getKey(),
										new File(outQualifier2,fileAddition.getValue()).toString());
								}
								else
									distroFiles.put(fileAddition.getKey(),fileAddition.getValue());
							}
							// The Class-Path item is the qualifier plus the JAR name, such as
							// mods/core.jar, or core.jar with no qualifier. The JAR already lies
							// inside outPath, so buildJAR's copyFile leaves it in place.
							manifest.addPath(outFile,
								outQualifier2+((outQualifier2.length()>0)?"/":"")+outFile.getName());
							println("Project '"+proCpe.projectName()+"': Finished");
							println();
						}
						else
						{
							println();
							println("ERROR (Cannot find project in workspace "
								+outProject.workspace().root()+")");
							println();
						}
						break;
					case MERGE:
						if(iProject!=null)
						{
							Config iConfig;
							String out;
							File outPath2;
							String outQualifier2;

							// The referenced project's entries go into this same manifest, so its
							// files land inside this JAR. Its root subfolder comes from the
							// referenced project's own configuration. An IOException from its
							// build is printed and does not stop this build.
							println(" Including as internal resource"
								+" (larger .jar but linkage guaranteed)");
							iConfig = iProject.config();
							out = iConfig.get(proCpe.name()+"-root","").trim();
							outPath2 = new File(outPath,out);
							// Class-Path items are relative to the JAR, so a top-level qualifier has no
							// leading '/'.
							outQualifier2 = (outQualifier.length()>0)?new File(outQualifier,out).toString():out;
							outPath2.mkdirs();
							try
							{
								Map<File,String> retFiles;

								retFiles = new HashMap<>();
								buildProject(iProject,outPath2,outQualifier2,manifest,retFiles);
								println("Project '"+proCpe.projectName()+"': Finished");
								println();
							}
							catch(IOException x)
							{
								println("ERROR: "+x);
								println();
							}
						}
						else
						{
							println();
							println("ERROR (Cannot find project in workspace "
								+outProject.workspace().root()+")");
							println();
						}
						break;
					case IGNORE:
						println(" Ignoring (may cause linkage errors)");
						break;
				}
			}
		}
		if(cancel)
			return;
	}
	for(ClasspathEntry proCpe:outProject.classpathEntries())
	{
		if("lib".equals(proCpe.kind()))
		{
			// A library folder is walked like an output folder, using its <name>-sources rules and
			// including every unmatched file. A library file is handled by its <name>-lib setting,
			// which defaults to REFERENCE.
			if(proCpe.path().isDirectory())
			{
				List<String> rawConfigs;

				// With no <name>-sources setting, the library folder adds nothing.
				rawConfigs = mainConfig.get(proCpe.name()+"-sources",null,null);
				if(rawConfigs!=null)
				{
					List<FileTypeConfig> configs;

					configs = new ArrayList<>();
					for(String rawConfig:rawConfigs)
					{
						if(rawConfig.trim().length()>0)
						{
							FileTypeConfig sc;

							sc = outProject.createFileTypeConfig(rawConfig);
							configs.add(sc);
						}
					}
					processFiles(proCpe.path(),proCpe,configs,manifest,distroFiles,true);
				}
			}
			else
			{
				String rawChoice;
				LibraryHandlingChoice choice;

				rawChoice = mainConfig.get(proCpe.name()+"-lib",(String)null);
				choice = (rawChoice==null)?LibraryHandlingChoice.REFERENCE
					:LibraryHandlingChoice.valueOf(rawChoice);
				print("Library '"+proCpe.name()+"': ");
				switch(choice)
				{
					case REFERENCE:
					{
						File input;
						String out;
						String flat;
						String include;

						println(" Referenced as an external resource");
						input = proCpe.path();
						out = mainConfig.get(proCpe.name()+"-root","");
						flat = mainConfig.get(proCpe.name()+"-flatten","false");
						include = mainConfig.get(proCpe.name()+"-distrib","false");
						// Names starting with '/' and flattened libraries go straight under the
						// <name>-root folder; others keep their relative name below it. Example:
						// name lib/x.jar with root deps gives deps/lib/x.jar, or deps/x.jar when
						// flattened.
						if(proCpe.name().startsWith("/"))
						{
							String outLib;

							outLib = new File(out,input.getName()).toString();
							manifest.addPath(input,outLib);
							// A <name>-distrib value of exactly "true" also puts the library into
							// the distribution archive, at the same relative path as its
							// Class-Path item.
							if("true".equals(include))
								distroFiles.put(input,new File(out,input.getName()).toString());
						}
						else if("true".equals(flat))
						{
							manifest.addPath(input,new File(out,input.getName()).toString());
							if("true".equals(include))
								distroFiles.put(input,new File(out,input.getName()).toString());
						}
						else
						{
							String outLib;

							outLib = new File(out,proCpe.name()).toString();
							manifest.addPath(input,outLib);
							if("true".equals(include))
								distroFiles.put(input,outLib);
						}
						break;
					}
					case MERGE:
						println(" Including as internal resource (larger .jar but linkage guaranteed)");
						{
							// Empty source and output names mark a whole library file; buildJAR
							// sees a source that is not a folder and copies the library's entries
							// into the JAR.
							manifest.addEntry(proCpe.path(),"","");
						}
						break;
					case IGNORE:
						println(" Ignoring (may cause linkage errors)");
						break;
				}
			}
		}
		if(cancel)
			return;
	}
	for(ClasspathEntry proCpe:outProject.classpathEntries())
	{
		// Plain source folders include nothing by default, so only files matched by a MERGE rule
		// in <name>-sources are added.
		if("src".equals(proCpe.kind()) && !proCpe.isProjectReference())
		{
			List<String> rawConfigs;

			rawConfigs = mainConfig.get(proCpe.name()+"-sources",null,null);
			if(rawConfigs!=null)
			{
				List<FileTypeConfig> configs;

				configs = new ArrayList<>();
				for(String rawConfig:rawConfigs)
				{
					if(rawConfig.trim().length()>0)
					{
						FileTypeConfig sc;

						sc = outProject.createFileTypeConfig(rawConfig);
						configs.add(sc);
					}
				}
				processFiles(proCpe.path(),proCpe,configs,manifest,distroFiles,false);
			}
		}
		if(cancel)
			return;
	}
	{
		List<String> includes;

		// Each includes item names files taken straight from disk, to be added to the JAR, the
		// distribution archive or both, depending on which subpaths the spec uses.
		includes = outProject.config().get("includes",null,null);
		if(includes!=null)
		{
			for(String include:includes)
			{
				if(include.length()>0)
				{
					IncludeSpecConfig includeSpec;
					String filename;
					File dir;
					Pattern regex;
					int lastSlash;
					boolean matchedFile;

					includeSpec = outProject.createIncludeSpecConfig(include);
					filename = includeSpec.getFilename();
					// Everything before the last '/' is a literal directory, relative to the project
					// folder unless absolute, and the last segment is a regex that must match a
					// whole file name. Only files directly in that directory are looked at.
					lastSlash = filename.lastIndexOf("/");
					if(lastSlash>-1)
					{
						dir = new File(filename.substring(0,lastSlash));
						if(!dir.isAbsolute())
							dir = new File(outProject.root(),dir.getPath());
						// Example: conf/app-.*\.properties lists the project's conf folder and
						// picks names such as app-dev.properties, but not names in its subfolders.
						regex = Pattern.compile(filename.substring(lastSlash+1));
					}
					else
					{
						dir = outProject.root();
						regex = Pattern.compile(filename);
					}
					matchedFile = false;
					// A missing folder matches no file.
					for(File f:(dir.isDirectory()?dir.listFiles():new File[0]))
					{
						Matcher matcher;

						matcher = regex.matcher(f.getName());
						if(matcher.matches())
						{
							matchedFile = true;
							if(includeSpec.useSubpath())
							{
								String out;

								out = new File(includeSpec.getSubpath(),f.getName()).toString();
								// The JAR entry name drops a leading '/' from the subpath, so it
								// stays relative to the JAR root.
								if(out.startsWith("/"))
									out = out.substring(1);
								manifest.addEntry(f.getParentFile(),f.getName(),out);
							}
							if(includeSpec.useDistroSubpath())
							{
								String out;

								out = new File(includeSpec.getDistroSubpath(),f.getName()).toString();
								distroFiles.put(f,out);
							}
							println("Including "+f+" as "
								+new File(includeSpec.getSubpath(),f.getName()));
						}
						if(cancel)
							return;
					}
					// The warning is printed once per include pattern that matched nothing,
					// including when its folder is missing.
					if(!matchedFile)
					{
						println("WARNING: No files matched include pattern "
							+"\""+includeSpec.getFilename()+"\"");
					}
				}
			}
		}
	}
}

/**
 * Writes <basename>.jar into outPath: the text manifest first, then every manifest entry, with
 * library JARs merged entry by entry. Each Class-Path item is also copied to its relative place
 * under outPath, so the JAR finds it at run time. Signing, digests and permissions follow once the
 * archive is closed. The JAR is then added to the distribution map at its bare name, which a
 * referencing parent re-prefixes.
 */
private File buildJAR(Project outProject,
	File outPath, PackageManifest manifest, Map<File,String> distroFiles) throws IOException
{
	println("Building JAR for "+outProject.name());
	{
		Config config;
		String mainClass;
		StringBuilder cp;

		config = outProject.config();
		mainClass = config.get("main-class","");
		// A blank main-class leaves out the Main-Class header, so the JAR is only a library.
		if(mainClass.trim().length()==0)
		{
			println("No entry point defined: JAR is a library, not an executable.");
			mainClass = null;
		}
		else
			println("Main class: "+mainClass);
		cp = new StringBuilder();
		{
			boolean isFirst;

			isFirst = true;
			for(Map.Entry<File,String> s:manifest.paths())
			{
				File out;
				String outName;

				// Paths with no relative name are left off the Class-Path and are not copied.
				if(s.getValue()==null)
					continue;
				if(isFirst)
					isFirst = false;
				else
					cp.append(' ');
				// A leading '/' is dropped, since Class-Path items are relative to the JAR.
				// Example: /lib/a.jar is listed as lib/a.jar and copied to outPath/lib/a.jar.
				if(s.getValue().startsWith("/"))
				{
					out = new File(outPath,s.getValue().substring(1));
					outName = new File(s.getValue().substring(1)).toString();
					cp.append(outName);
					copyFile(outPath,s.getKey(),out);
				}
				else
				{
					out = new File(outPath,s.getValue());
					cp.append(s.getValue());
					copyFile(outPath,s.getKey(),out);
				}
			}
		}
		{
			String splashImage;

			splashImage = config.get("splash-screen-image","").trim();
			// The splash image names an entry inside the JAR, so it also loses any leading '/'.
			if(splashImage.startsWith("/"))
				splashImage = splashImage.substring(1);
			{
				File outJAR;
				byte[] manifestBytes;
				StringBuilder jarManifest;

				jarManifest = new StringBuilder();
				// Every header goes through toJarLine, so long values such as Class-Path are
				// wrapped to the manifest line limit with CRLF endings.
				jarManifest.append(toJarLine("Manifest-Version: 1.0"));
				jarManifest.append(toJarLine("Solvora-Boxer-Version: "+Boxer.VERSION+" ("+Boxer.VERDATE+")"));
				jarManifest.append(toJarLine("Solvora-Boxer-Home: http://tool.example/boxer/"));
				if(mainClass!=null)
					jarManifest.append(toJarLine("Main-Class: "+mainClass));
				if(splashImage.length()>0)
					jarManifest.append(toJarLine("SplashScreen-Image: "+splashImage));
				if(cp.toString().length()>0)
					jarManifest.append(toJarLine("Class-Path: "+cp.toString()));
				manifestBytes = jarManifest.toString().getBytes();
				// The basename may contain ${VERSION}, which getBasename has already replaced.
				outJAR = new File(outPath,getBasename(outProject)+".jar");
				manifest.sort();
				// The Adler32 wrapper computes a checksum as bytes pass through, and level 9
				// deflate gives the smallest output.
				try(ZipOutputStream jar = new ZipOutputStream(new CheckedOutputStream(
					new FileOutputStream(outJAR),new Adler32())))
				{
					boolean hasZipErrors;

					jar.setMethod(ZipOutputStream.DEFLATED);
					jar.setLevel(9);
					// The generated manifest is written first, and merged JARs skip their own, so
					// theirs never replace it.
					addZipEntry(jar,"META-INF/MANIFEST.MF",manifestBytes);
					hasZipErrors = false;
					for(PackageManifest.Entry entry:manifest.entries())
					{
						// A folder source means a single file at source/sourceName; any other
						// source is a JAR whose contents are merged.
						if(entry.source().isDirectory())
						{
							try(InputStream fileIn =
								new FileInputStream(new File(entry.source(),
									entry.sourceName())))
							{
								addZipEntry(jar,entry.outputName(),fileIn);
							}
							catch(ZipException x)
							{
								String msg;

								msg = x.getMessage();
								// A duplicate entry name from a folder source is passed over
								// silently, and other zip errors print a stack trace; in both
								// cases the loop goes on to the next entry.
								if(msg.indexOf("duplicate entry")>=0)
									;
								else
									x.printStackTrace();
							}
						}
						else
						{
							File mergedJar;

							mergedJar = new File(entry.source(),entry.sourceName());
							println("Merging contents of "+mergedJar
								+" (but not META-INF/MANIFEST.MF)");
							try(ZipInputStream zipIn =
								new ZipInputStream(new FileInputStream(mergedJar)))
							{
								ZipEntry zipEntry;

								// addZipEntry reads zipIn until the end of the current entry, so
								// each merged entry is copied whole before the next getNextEntry
								// call.
								while((zipEntry = zipIn.getNextEntry())!=null)
								{
									String innerName;

									try
									{
										innerName = zipEntry.getName();
										if(innerName.startsWith("META-INF/MANIFEST.MF"))
											continue;
										addZipEntry(jar,zipEntry.getName(),zipIn);
										zipIn.closeEntry();
									}
									catch(ZipException x)
									{
										// A per-entry zip error, such as a name already written,
										// is reported and flagged, and the loop moves to the next
										// entry.
										println("WARNING: "+x.getMessage());
										hasZipErrors = true;
									}
								}
							}
						}
					}
					if(hasZipErrors)
					{
						println("NOTE: Duplicate entries represent file naming conflicts"
							+" and can cause runtime issues!");
					}
					jar.flush();
				}
				// Signing comes before hashing, so the digest files describe the signed JAR.
				signJar(outProject,outJAR);
				hashJar(outProject,outJAR);
				outJAR.setReadable(true,true);
				outJAR.setWritable(true,true);
				outJAR.setExecutable(true,true);
				// Added at its bare name; a referencing parent moves it under its own subfolder.
				distroFiles.put(outJAR,outJAR.getName());
				println("Finished building JAR for project "+outProject.name());
				return outJAR;
			}
		}
	}
}

/**
 * Builds the archive named by distro-file, after ${VERSION} substitution, from every file in the
 * map, each placed under one top folder. The name is used as given, so a relative name resolves
 * against the process's working directory rather than outPath. The extension picks the format; an
 * unknown extension only prints a warning.
 */
private void buildDistro(Project outProject,Map<File,String> distroFiles) throws IOException
{
	{
		Config config;
		String distroFile;

		config = outProject.config();
		distroFile = config.get("distro-file","");
		distroFile = resolveVersion(outProject,distroFile).trim();
		if(distroFile.length()>0)
		{
			String distroSubdir;

			// Example: \dist\app becomes dist/app; an empty value uses the project name, so every
			// entry always sits inside a folder.
			distroSubdir = config.get("distro-subdir","").trim();
			distroSubdir = distroSubdir.replace('\\','/');
			while(distroSubdir.startsWith("/"))
				distroSubdir = distroSubdir.substring(1);
			if(distroSubdir.length()==0)
				distroSubdir = outProject.name();
			// A name ending in .tar.gz does not end with .tar, so it falls through to the gzip
			// branch.
			if(distroFile.endsWith(".zip"))
			{
				println();
				println("Building distribution archive: "+distroFile);
				packageZip(distroFiles,distroFile,distroSubdir);
				println("Finished packaging "+distroFile);
			}
			else if(distroFile.endsWith(".tar"))
			{
				println();
				println("Building distribution archive: "+distroFile);
				packageTar(distroFiles,distroFile,distroSubdir);
				println("Finished packaging "+distroFile);
			}
			else if(distroFile.endsWith(".tar.gz") || distroFile.endsWith(".tgz"))
			{
				println();
				println("Building distribution archive: "+distroFile);
				packageTarGz(distroFiles,distroFile,distroSubdir);
				println("Finished packaging "+distroFile);
			}
			else
			{
				println("WARNING: Unrecognized extension on distribution archive file: "
					+distroFile);
				println("\tRecognized extension are: .zip / .tar / .tar.gz / .tgz");
			}
		}
	}
}

/**
 * The basename defaults to the project name, and any ${VERSION} in it is filled in from the
 * extract-version setting.
 */
private String getBasename(Project outProject)
{
	Config config;
	String outputFileBasename;

	config = outProject.config();
	outputFileBasename = config.get("output-file-basename",outProject.name());
	outputFileBasename = resolveVersion(outProject,outputFileBasename);
	return outputFileBasename;
}

/**	Some filenames will contain version numbers of goals, like "foo-2.1.33.jar".
	We may want to customize the JAR's or distribution file's name to include the
	version number, like "name-ver-2.1.33.jar" rather than just "name.jar", without
	having to hardcode the version number within the project's files.
	This routine takes the path/file-spec of a file whose name contains such a
	version number, and a regex that extracts it, while building that regex so
	that it can select the entire filename and not just the one piece we, for now,
	care about.

	The regex must have capture groups: one for each version-variable we might want
	to plug into our desired JAR / archive filename.  The combine string provides
	the format to combine the capture groups into a format we can use to replace
	the VERSION portion of the name of the file we create.  Capture groups are placed
	into the substitute string in the form ${n}, where n is a number: 1 refers to
	the first group, not 0 as it is in Java code.  Thus, to build a name like
	"contacts-v5.1.23.jar" from a filename like "contacts-5.1.23.jar", our regex
	extractor portion could be -(\d+)\.(\d+)\.(\d+) and the combine substring
	could be -v${1}.${2}.${3}
*/
private static String resolveVersion(Project proj, String name)
{
	{
		Config config;
		List<String> extractInfo;
		String filename;
		String regex;
		String combine;

		config = proj.config();
		// extract-version holds up to three comma-separated parts: the file to read, the regex and
		// the combine template. A missing file or regex leaves the name unchanged. A missing
		// template replaces ${VERSION} with nothing once the file has been read.
		extractInfo = config.get("extract-version",null,",");
		filename = (extractInfo==null)?null:extractInfo.get(0);
		regex = (extractInfo==null || extractInfo.size()<2)?null:extractInfo.get(1);
		combine = (extractInfo==null || extractInfo.size()<3)?"":extractInfo.get(2);
		return resolveVersion(proj.root(),filename,regex,combine,name);
	}
}

/**
 * Returns name with every ${VERSION} replaced by the combine template, filled from the regex
 * groups found in the file. A relative filename is read below root. Any null argument, an invalid
 * regex or an unreadable file returns name exactly as given.
 */
public static String resolveVersion(File root,
	String filename, String regex, String combine, String name)
{
	try
	{
		if(filename==null || regex==null || combine==null)
			return name;

		{
			File source;
			String[] groups;
			StringBuilder sb;
			int len;
			boolean isEscaped;
			int state;
			int startIndex;

			source = (filename.startsWith("/"))?new File(filename):new File(root,filename);
			// Add the .* onto each end only to "anchor" the regex for matching;
			// 	the regex will otherwise make no sense because the matching will
			// 	fail unless the whole file contents are consumed!
			groups = extract(source,Pattern.compile(".*"+regex+".*",Pattern.DOTALL));
			sb = new StringBuilder();
			len = combine.length();
			isEscaped = false;
			// State 0 copies text, state 1 has just seen '$', and state 2 is reading the digits
			// inside ${...}; a backslash copies the next character as is. Example: with groups 5,
			// 1 and 23, the template -v${1}.${2}.${3} yields -v5.1.23.
			state = 0;
			startIndex = 0;
			for(int i=0; i<len; i++)
			{
				char c;

				c = combine.charAt(i);
				if(isEscaped)
				{
					sb.append(c); // No interpretation for escaped characters
					isEscaped = false;
					continue;
				}
				switch(state)
				{
					case 0:
						if(c=='\\')
						{
							isEscaped = true;
						}
						else if(c=='$')
							state = 1;
						else
							sb.append(c); // Just a regular Joe
						break;
					case 1: // Maybe I found a variable...
						if(c=='{')
						{
							state = 2;
							startIndex = i+1;
						}
						else // Nope, false alarm
						{
							// Output the dollar-thinger I should've output a
							// 	few characters ago
							sb.append('$').append(c);
							state = 0;
						}
						break;
					case 2: // Scanning a variable name; an end-brace finishes it
						if(c=='}')
						{
							String indexString;

							indexString = combine.substring(startIndex,i);
							try
							{
								int index;

								index = Integer.parseInt(indexString);
								// ${n} is 1-based: ${0}, a number past the last group, or a
								// non-number such as ${x} raises an exception, and the variable is
								// written back unchanged.
								sb.append(groups[index-1]);
							}
							catch(	NumberFormatException
								|	ArrayIndexOutOfBoundsException x)
							{
								// Unusable variable: output it as it was written
								sb.append("${").append(indexString).append(c);
							}
							state = 0;
						}
						break;
				}
			}
			{
				// Every occurrence is replaced. Example: name app${VERSION} with the built value
				// -v5.1.23 gives app-v5.1.23.
				for(int pos; (pos=name.indexOf("${VERSION}"))>-1; )
				{
					name = name.substring(0,pos)
						+sb.toString()+name.substring(pos+10); // 10 == "${VERSION}".length
				}
				return name;
			}
		}
	}
	catch(PatternSyntaxException | IOException x)
	{
		return name;
	}
}

/**
 * Reads the whole file as text, decoding each 1024-byte chunk with the platform charset. It
 * returns the pattern's capture groups in order, or an empty array when the pattern does not match
 * the entire text.
 */
private static String[] extract(File file, Pattern extractor) throws IOException
{
	StringBuilder fileContent;

	fileContent = new StringBuilder();
	try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
	{
		byte[] buffer;
		int inBuffer;

		buffer = new byte[1024];
		while((inBuffer=in.read(buffer))>-1)
		{
			if(inBuffer>0)
			{
				fileContent.append(new String(buffer,0,inBuffer));
			}
		}
	}
	{
		Matcher m;

		m = extractor.matcher(fileContent);
		if(m.matches())
		{
			int groupCount;
			String[] groups;

			groupCount = m.groupCount();
			groups = new String[groupCount];
			for(int i=0; i<groupCount; i++)
			{
				groups[i] = m.group(i+1); // group 0 is the whole match
			}
			return groups;
		}
		else
			return new String[0];
	}
}

/**
 * Walks the entry's own path when it is a folder; a missing path or a plain file adds nothing.
 */
private void processFiles(File top, ClasspathEntry cpe,
	List<FileTypeConfig> configs, PackageManifest manifest, Map<File,String> distroFiles, boolean include)
{
	File path;

	path = cpe.path();
	if(path.isDirectory())
	{
		processFiles(top,cpe.path(),"",cpe,configs,manifest,distroFiles,include);
	}
}

/**
 * @param top  The top-level of the classpath
 */
private void processFiles(File top, File dir, String qualifiedFilename,
	ClasspathEntry cpe, List<FileTypeConfig> configs, PackageManifest manifest,
	Map<File,String> distroFiles, boolean includeByDefault)
{
	// Recurses through the folder, building qualifiedFilename as the slash-separated path below
	// top. For a file, the first config whose extensions match decides: IGNORE drops it, and MERGE
	// adds it under the config's path. With no match, the file is added at its own path only when
	// includeByDefault is set.
	if(dir.isDirectory())
	{
		for(File f:dir.listFiles())
		{
			String subQF;

			subQF = (qualifiedFilename.length()==0)
				?f.getName():qualifiedFilename+"/"+f.getName();
			processFiles(top,f,subQF,cpe,configs,manifest,distroFiles,includeByDefault);
			if(cancel)
				return;
		}
	}
	else
	{
		boolean isHandled;

		isHandled = false;
		for(FileTypeConfig config:configs)
		{
			if(extensionMatches(dir,config.extensions()))
			{
				switch(config.getOption())
				{
					case IGNORE:
						isHandled = true;
						break;
					case MERGE:
					{
						String out;

						isHandled = true;
						// A flattened entry keeps only the file name under the config path, so
						// same-named files in different subfolders land on the same entry name.
						// A blank path is the JAR's root.
						out = ((config.getPath().length()>0)?config.getPath()+"/":"")
							+(config.isFlattened()?dir.getName():qualifiedFilename);
						manifest.addEntry(top,qualifiedFilename,out);
						// Distrib puts the same file into the archive, under the same path.
						if(config.isDistributed())
							distroFiles.put(dir,out);
						break;
					}
				}
				// The break ends the config loop, so config order matters: a file matching two
				// configs follows only the earlier one.
				break;
			}
			if(cancel)
				return;
		}
		// IGNORE also counts as handled, so it blocks the default inclusion.
		if(!isHandled && includeByDefault)
		{
			manifest.addEntry(top,qualifiedFilename,qualifiedFilename);
		}
	}
}

/**
 * Copies one Class-Path file to its place under the output folder. A file already inside root,
 * such as a referenced project's JAR built there, is not copied onto itself. Copy errors are
 * printed rather than thrown, so the build goes on.
 */
private void copyFile(File root, File input, File out) throws FileNotFoundException, IOException
{
	// If the input is within the root, then we assume it has already been copied.
	if(input.toPath().startsWith(root.toPath()))
		return;
	{
		File parent;

		parent = out.getParentFile();
		// Creates any missing folders, such as lib for lib/a.jar, before the file is opened.
		parent.mkdirs();
	}
	try(OutputStream dest = new FileOutputStream(out))
	{
		try(InputStream src = new FileInputStream(input))
		{
			int inBuffer;

			while((inBuffer=src.read(ProjectPackager.BUFFER))>-1)
			{
				dest.write(ProjectPackager.BUFFER,0,inBuffer);
			}
			dest.flush();
		}
	}
	catch(Throwable x)
	{
		println("ERROR: Cannot copy "+input+" to "+out+": "+x);
		x.printStackTrace(System.err);
		return;
	}
}

/**
 * Writes a whole entry from memory; used for the generated manifest.
 */
private static void addZipEntry(ZipOutputStream zip,String name,byte[] bytes) throws IOException
{
	zip.putNextEntry(new ZipEntry(name));
	zip.write(bytes);
	zip.closeEntry();
}

/**
 * Copies src until read returns -1; for a ZipInputStream that marks the end of its current entry,
 * not of the whole archive.
 */
private static void addZipEntry(ZipOutputStream zip,String name,InputStream src) throws IOException
{
	int inBuffer;

	zip.putNextEntry(new ZipEntry(name));
	while((inBuffer=src.read(ProjectPackager.BUFFER))>-1)
	{
		zip.write(ProjectPackager.BUFFER,0,inBuffer);
	}
	zip.closeEntry();
}

/**
 * Splits a header into manifest lines: the first holds 70 characters, and each continuation starts
 * with a space followed by 69 characters. Example: a 150-character line gives chunks 0 to 69, 70
 * to 138 and 139 to 149, each ending in CRLF.
 */
private static String toJarLine(String rawLine)
{
	StringBuilder sb;
	int len;
	int chunkLen;
	int start;

	sb = new StringBuilder();
	len = rawLine.length();
	chunkLen = 70;
	start = 0;
	do
	{
		if(start>0)
		{
			sb.append(" ");
			chunkLen = 69;
		}
		if(start+chunkLen<len)
			sb.append(rawLine.substring(start,start+chunkLen)).append("\r\n");
		else
			sb.append(rawLine.substring(start)).append("\r\n");
		start += chunkLen;
	}
	while(start<len);
	return sb.toString();
}

/**
 * A plain suffix test, so both .png and png match a.png, and '*' matches any file.
 */
private boolean extensionMatches(File outFile,List<String> extensions)
{
	{
		String fname;

		fname = outFile.getName();
		for(String ext:extensions)
		{
			if(fname.endsWith(ext) || "*".equals(ext))
				return true;
		}
	}
	return false;
}

/**
 * Called from outside the build; the running loops see the flag at their next check and return.
 */
void cancel()
{
	cancel = true;
}

/**
 * Empties the window's output before a run; for console output there is nothing to clear.
 */
void clear()
{
	if(projectPackager!=null)
	{
		synchronized(projectPackager)
		{
			// Lock on the packager while writing its output, the same lock print and println take.
			projectPackager.output.setText("");
		}
	}
}

/**
 * Appends text without a newline and flushes a console stream so partial lines appear at once.
 */
private void print(String out)
{
	if(projectPackager!=null)
	{
		synchronized(projectPackager)
		{
			projectPackager.output.append(out);
		}
	}
	else
	{
		output.append(out);
		output.flush();
	}
	emptyIsOkay = true;
}

/**
 * Prints a blank line only if something was printed since the last one. println("") sets
 * emptyIsOkay again, so it is cleared afterwards: a second println() in a row prints nothing.
 */
private void println()
{
	if(emptyIsOkay)
	{
		println("");
		emptyIsOkay = false;
	}
}

/**
 * The window gets a plain \n, while a console stream gets ProjectPackager.NL.
 */
private void println(String out)
{
	if(projectPackager!=null)
	{
		synchronized(projectPackager)
		{
			projectPackager.output.append(out);
			projectPackager.output.append("\n");
		}
	}
	else
	{
		output.append(out);
		output.append(ProjectPackager.NL);
	}
	emptyIsOkay = true;
}

/**
 * Writes one digest file for each algorithm enabled by digest-sha-256, digest-sha1 or digest-md5.
 * An algorithm the platform lacks only gives a warning. With none enabled, the JAR is not read at
 * all.
 */
private void hashJar(Project proj, File jar)
{
	Config config;
	MessageDigest sha256;
	MessageDigest sha1;
	MessageDigest md5;
	boolean createAtLeastOneDigest;

	config = proj.config();
	sha256 = null;
	sha1 = null;
	md5 = null;
	createAtLeastOneDigest = false;
	if(config.get("digest-sha-256",false))
	{
		try
		{
			sha256 = MessageDigest.getInstance("SHA-256");
			createAtLeastOneDigest = true;
		}
		catch(NoSuchAlgorithmException x)
		{
			println("WARNING: SHA-256 Digest Algorithm is not available!");
		}
	}
	if(config.get("digest-sha1",false))
	{
		try
		{
			sha1 = MessageDigest.getInstance("SHA-1");
			createAtLeastOneDigest = true;
		}
		catch(NoSuchAlgorithmException x)
		{
			println("WARNING: SHA-1 Digest Algorithm is not available!");
		}
	}
	if(config.get("digest-md5",false))
	{
		try
		{
			md5 = MessageDigest.getInstance("MD5");
			createAtLeastOneDigest = true;
		}
		catch(NoSuchAlgorithmException x)
		{
			println("WARNING: MD5 Digest Algorithm is not available!");
		}
	}
	if(createAtLeastOneDigest)
	{
		// One pass over the JAR feeds every enabled digest with the same bytes.
		try(InputStream in = new FileInputStream(jar))
		{
			int inBuffer;

			while((inBuffer=in.read(ProjectPackager.BUFFER))>-1)
			{
				if(inBuffer>0)
				{
					if(sha256!=null)
						sha256.update(ProjectPackager.BUFFER,0,inBuffer);
					if(sha1!=null)
						sha1.update(ProjectPackager.BUFFER,0,inBuffer);
					if(md5!=null)
						md5.update(ProjectPackager.BUFFER,0,inBuffer);
				}
			}
			{
				File outPath;
				String baseName;

				outPath = jar.getParentFile();
				baseName = jar.getName();
				if(sha256!=null)
					writeDigestFile(new File(outPath,baseName+".sha256"),sha256,baseName);
				if(sha1!=null)
					writeDigestFile(new File(outPath,baseName+".sha1"),sha1,baseName);
				if(md5!=null)
					writeDigestFile(new File(outPath,baseName+".md5"),md5,baseName);
			}
		}
		catch(IOException x)
		{
			println("ERROR: Cannot produce signature digests for file ("+jar+"): "+x);
			x.printStackTrace(System.err);
		}
	}
}

/**
 * digest() finishes the hash. Example: for SHA-1 and app.jar, the file holds forty lowercase hex
 * digits, a space, an asterisk, app.jar and a newline.
 */
private void writeDigestFile(File dest, MessageDigest md, String jarName)
{
	byte[] digest;
	StringBuilder sb;

	digest = md.digest();
	sb = new StringBuilder();
	for(byte b:digest)
	{
		sb.append(String.format("%02x",b));
	}
	sb.append(" *").append(jarName).append("\n");
	try(OutputStream out = new FileOutputStream(dest))
	{
		out.write(sb.toString().getBytes());
		out.flush();
	}
	catch(IOException x)
	{
		println("ERROR: Cannot write digest file ("+dest+"): "+x);
	}
}

/**
 * Signs the JAR with the system jarsigner when sign-jar is set, using keystore details from
 * sign-properties-file. Those details are loaded once per Builder, with a GUI prompt in windowed
 * mode. A load that yields nothing leaves the JAR unsigned with a warning.
 */
private void signJar(Project proj, File jar)
{
	Config config;

	config = proj.config();
	if(config.get("sign-jar",false))
	{
		String signaturePropertiesFilename;
		File signaturePropertiesFile;
		GUI gui;

		signaturePropertiesFilename = config.get("sign-properties-file","");
		signaturePropertiesFile = Filename.resolveTilde(signaturePropertiesFilename);
		gui = (projectPackager==null)?null:projectPackager.gui();
		try
		{
			if(ksInfo==null)
			{
				ksInfo = SigningProperties.load(signaturePropertiesFile,gui);
				if(ksInfo==null)
				{
					println("WARNING: Failed to sign JAR "+jar);
					return;
				}
			}
			{
				String storeFilename;
				String storePassword;
				String keyAlias;
				String keyPassword;
				byte[] jarSignerInput;
				ByteArrayInputStream in;
				ByteArrayOutputStream out;
				ByteArrayOutputStream err;

				storeFilename = ksInfo.getKeystoreFilename();
				storePassword = ksInfo.getKeystorePassword();
				keyAlias = ksInfo.getKeyAlias();
				keyPassword = ksInfo.getKeyPassword();
				// jarsigner reads the store password and then the key password from standard
				// input, one per line, so they are fed through this stream rather than put on the
				// command line.
				jarSignerInput = (storePassword+"\n"+keyPassword+"\n").getBytes();
				in = new ByteArrayInputStream(jarSignerInput);
				out = new ByteArrayOutputStream();
				err = new ByteArrayOutputStream();
				{
					List<String> command;
					String tsaURL;

					command = new ArrayList<>(List.of("jarsigner","-keystore",storeFilename));
					// The signature is time-stamped only when the authority is ticked and named.
					tsaURL = config.get("time-stamp-authority-url","").trim();
					if(config.get("time-stamp-authority-enabled",false) && tsaURL.length()>0)
						command.addAll(List.of("-tsa",tsaURL));
					// jarsigner takes the JAR path and key alias as its last two arguments, so
					// they are added after every option.
					command.addAll(List.of(jar.toString(),keyAlias));
					Runner.execute(in,out,err,command.toArray(new String[0]));
				}
				{
					String stdout;

					// Only standard output is shown, and only when it is not blank, framed by
					// markers.
					stdout = out.toString().trim();
					if(stdout.length()>0)
					{
						println("-----( BEGIN JarSigner OUTPUT )-----");
						println(stdout);
						println("-----( END JarSigner OUTPUT )-----");
					}
				}
			}
		}
		catch(IllegalStateException | IOException x)
		{
			println("ERROR: Cannot sign JAR ("+jar+"): "+x);
			x.printStackTrace(System.err);
			return;
		}
	}
}

/**
 * Each map entry becomes a deflated zip entry under withinArchive, named with '/' separators and
 * stamped with the file's modification time. A file that cannot be read is reported, its entry is
 * closed with whatever was written, and the loop goes on.
 */
private void packageZip(Map<File,String> distroFiles, String distroFile, String withinArchive)
	throws IOException
{
	try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(distroFile)))
	{
		zip.setMethod(ZipOutputStream.DEFLATED);
		zip.setLevel(9);
		for(Map.Entry<File,String> fileAddition:distroFiles.entrySet())
		{
			File file;
			String qualifiedName;
			String zipName;
			ZipEntry entry;

			file = fileAddition.getKey();
			qualifiedName = fileAddition.getValue();
			zipName = (new File(withinArchive,qualifiedName)).toString().replace('\\','/');
			println("Packaging "+zipName);
			entry = new ZipEntry(zipName);
			entry.setMethod(ZipOutputStream.DEFLATED);
			entry.setTime(file.lastModified());
			zip.putNextEntry(entry);
			try(InputStream in = new FileInputStream(file))
			{
				int inBuffer;

				while((inBuffer=in.read(ProjectPackager.BUFFER))>-1)
				{
					zip.write(ProjectPackager.BUFFER,0,inBuffer);
				}
			}
			catch(IOException x)
			{
				println("ERROR: "+x);
			}
			zip.closeEntry();
		}
		zip.finish();
	}
}

/**
 * Writes the same layout as packageZip into a tar file through TapeArchive.Writer, copying each
 * file's bytes after its entry header and modification time are set.
 */
private void packageTar(Map<File,String> distroFiles, String distroFile, String withinArchive)
	throws FileNotFoundException, IOException
{
	try(TapeArchive.Writer tar = new TapeArchive.Writer(new File(distroFile)))
	{
		for(Map.Entry<File,String> fileAddition:distroFiles.entrySet())
		{
			File file;
			String qualifiedName;
			String tarName;
			TapeArchive.Entry entry;

			file = fileAddition.getKey();
			qualifiedName = fileAddition.getValue();
			tarName = (new File(withinArchive,qualifiedName)).toString().replace('\\','/');
			println("Packaging "+tarName);
			entry = tar.addEntry(tarName);
			entry.setMTime(file.lastModified());
			try(InputStream in = new FileInputStream(file))
			{
				int inBuffer;

				while((inBuffer=in.read(ProjectPackager.BUFFER))>-1)
				{
					tar.write(ProjectPackager.BUFFER,0,inBuffer);
				}
			}
			catch(IOException x)
			{
				println("ERROR: "+x);
			}
		}
	}
}

/**
 * Writes a plain tar to a temporary name beside the target, gzips it into the target, then deletes
 * the temporary file. Example: app.tar.gz uses app.tar, and app.tgz also uses app.tar.
 */
private void packageTarGz(Map<File,String> distroFiles, String distroFile, String withinArchive)
	throws FileNotFoundException, IOException
{
	String tempName;

	if(distroFile.endsWith(".tar.gz"))
		tempName = distroFile.substring(0,distroFile.length()-3);
	else if(distroFile.endsWith(".tgz"))
		tempName = distroFile.substring(0,distroFile.length()-3)+".tar";
	else
	{
		tempName = null;
		println("ERROR: Called 'packageTarGz' with unexpected filename extension "+distroFile);
		println("\tYou should not be seeing that error, please report it!");
	}
	if(tempName!=null)
	{
		packageTar(distroFiles,tempName,withinArchive);
		try(GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(distroFile)))
		{
			try(FileInputStream in = new FileInputStream(tempName))
			{
				int inBuffer;

				while((inBuffer=in.read(ProjectPackager.BUFFER))>-1)
				{
					out.write(ProjectPackager.BUFFER,0,inBuffer);
				}
				// finish writes the gzip trailer before the streams close, and it comes before the
				// temporary tar is deleted.
				out.finish();
			}
		}
		new File(tempName).delete();
	}
}

}

package com.solvora;

import com.solvora.boxer.GUI;
import com.solvora.boxer.Project;
import com.solvora.boxer.Workspace;
import com.solvora.boxer.packaging.ProjectPackager;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Boxer
{
    /**
     * Used both by the -V output and by the banner in printCopyright.
     */
    public static final String VERSION = "1.3";
    public static final String VERDATE = "2014-02-22";

    /**
     * Set by printCopyright and printUsage and never reset, so each text appears at most once per
     * JVM run.
     */
    private static boolean printedCopyright;
    private static boolean printedUsage;

    public static void main(String[] args)
    {
        if( args.length == 0 )
        {
            // Default: no flags/parameters, so run the graphic interface.
            printCopyright();
            // invokeLater only queues the GUI runnable on the Swing event thread and returns at
            // once.
            try
            {
                // By default, offer the graphic interface to the user.
                SwingUtilities.invokeLater(new GUI());
            }
            catch(HeadlessException noGUI)
            {
                System.err.println("Sorry, but no graphical environment is available: " + noGUI.getMessage());
            }
            catch(InternalError badGUI)
            {
                System.err.println("Sorry, but the graphical environment appears inaccessible: " + badGUI.getMessage());
            }
        }
        else // One or more command line flags and parameters.
        {
            boolean allowFlags = true;
            for( int argIndex = 0; argIndex < args.length; argIndex++ )
            {
                String arg = args[argIndex];
                // Flags take effect in order, and a dash argument that matches none of the flags
                // below is silently ignored, so "-H proj" prints help and then builds proj.
                if( arg.startsWith("-") )
                {
                    if( "-P".equals(arg) || "--project".equals(arg) )
                    {
                        // Consumes the next argument as the project name so the loop skips it; a
                        // trailing -P with nothing after it ends the run with an error.
                        argIndex++;
                        if( argIndex >= args.length )
                        {
                            printCopyright();
                            System.err.println("ERROR: Expected project directory name after " + arg);
                            return;
                        }
                        buildProject(args[argIndex]);
                    }
                    else if( "-V".equals(arg) || "--version".equals(arg) )
                    {
                        // Returns at once, so arguments after -V are never processed, though
                        // projects named before it have already been built.
                        System.out.println("Boxer " + VERSION + " (" + VERDATE + ")");
                        return;
                    }
                    else if( "-H".equals(arg) || "--help".equals(arg) )
                    {
                        printCopyright();
                        // Help does not return, so later arguments are still handled.
                        printUsage();
                    }
                }
                else
                    buildProject(arg);
            }
        }
    }

    /**
     * A path with a parent directory takes that parent as the workspace; a bare name has no parent
     * and is looked up across the configured workspaces. Errors are printed rather than thrown, so
     * one failing project does not stop later arguments.
     */
    private static void buildProject(String projectDirectory)
    {
        File projectFile = new File(projectDirectory);
        File workspaceDir = projectFile.getParentFile();
        if( workspaceDir == null )
        {
            // Try to find the project/workspace automatically.
            Settings config = GUI.settings();
            List<String> workspaceNames = config.get("workspaces", null, null);
            List<Project> candidates = new ArrayList<Project>();
            // Matching is a case-insensitive substring test: the argument "alpha" against projects
            // "Alpha" and "alphabet" yields two candidates and the ambiguity error below, while a
            // project named exactly "alpha" wins outright.
            String ucName = projectDirectory.toUpperCase();
            workspaceSearch:
            for( String ws : workspaceNames )
            {
                File workspaceFile = new File(ws);
                // Entries that are not existing directories, and workspaces that fail to load, are
                // skipped without a message.
                if( workspaceFile.isDirectory() )
                {
                    try
                    {
                        Workspace workspace = new Workspace(workspaceFile);
                        for( Project project : workspace.projects() )
                        {
                            String name = project.name();
                            if( name.equals(projectDirectory) )
                            {
                                // Super-unique match
                                workspaceDir = workspaceFile;
                                projectFile = new File(workspaceDir, projectDirectory);
                                // Clearing candidates gathered from earlier projects lets the
                                // exact match override them, since the block below only runs when
                                // candidates is non-empty.
                                candidates.clear();
                                break workspaceSearch;
                            }
                            if( name.toUpperCase().indexOf(ucName) > -1 )
                                candidates.add(project);
                        }
                    }
                    catch( ParserConfigurationException skip ){}
                    catch( SAXException skip ){}
                    catch( IOException skip ){}
                }
            }
            // With no candidates and no exact match, workspaceDir and projectFile stay as derived
            // from the bare name.
            if( candidates.size() > 0 )
            {
                printCopyright();
                if( candidates.size() > 1 )
                {
                    System.out.println("ERROR: More than one project matches '" + projectDirectory + "':");
                    for( Project proj : candidates )
                        System.out.println("       " + new File(proj.root(), proj.name()));
                    return;
                }
                Project proj = candidates.get(0);
                // A unique substring match takes the project's root as the project directory and
                // that root's parent as the workspace.
                projectFile = proj.root();
                workspaceDir = projectFile.getParentFile();
                System.out.println("MATCHED: '" + projectDirectory + "' was a unique match for " + projectFile);
            }
        }
        try
        {
            Workspace workspace = new Workspace(workspaceDir);
            // The workspace is loaded again here, and the project is looked up by the final
            // directory name alone.
            Project project = workspace.findProject(projectFile.getName());
            printCopyright();
            System.out.println("SELECTED: PROJECT " + project + " IN WORKSPACE " + workspaceDir);
            System.out.println();
            // The blank lines that follow separate the output of consecutive builds.
            ProjectPackager.build(project, System.out);
            System.out.println();
            System.out.println();            
        }
        catch(ParserConfigurationException ex)
        {
            System.err.println("ERROR: " + ex);
        }
        catch(SAXException ex)
        {
            System.err.println("ERROR: " + ex);
        }
        catch(IOException ex)
        {
            System.err.println("ERROR: " + ex);
        }
    }


    private static void printUsage()
    {
        if( printedUsage )
            return;
        printedUsage = true;
        System.out.println("Command line parameters:");
        System.out.println("-P <project-dir>         Build the project given by the named directory. The");
        System.out.println("--project <project-dir>  associated workspace is presumed to be the parent of");
        System.out.println("                         the project directory. Note that the name of a project");
        System.out.println("                         directory is enough, the preceding flag is not really");
        System.out.println("                         needed. Note that related/dependent projects are");
        System.out.println("                         currently expected to be in that same workspace,");
        System.out.println("                         siblings of the given project. You may specify more");
        System.out.println("                         than one project to be built (in sequence).");
        System.out.println();
        System.out.println("-V  or  --version        Prints the version and date of Boxer and exits.");
        System.out.println();
        System.out.println("-H  or  --help           This message.");
        System.out.println();
        System.out.println("Any non-flag parameter is treated as a project to be built. See -P parameter.");
        System.out.println();
    }

    private static void printCopyright()
    {
        if( printedCopyright )
            return;
        printedCopyright = true;
        System.out.println("Boxer " + VERSION + " (" + VERDATE + ")");
        System.out.println("Copyright \u00A9 2013 Example Software");
        System.out.println("All rights reserved");
        System.out.println();
    }

}

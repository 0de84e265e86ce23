/*
 * Expands a leading tilde in a path, reading "~" or "~/..." as the current user's home and
 * "~name/..." as a sibling of that home directory; other strings become a File unchanged.
 */
package com.solvora;

import java.io.File;

public class Filename
{
    /**
     * Resolves a tilde-prefixed string file path by expanding it to full path.
     */
    public static File resolveTilde(String filename)
    {
        if( filename.startsWith("~") )
        {
            // "~" and "~name" are read as "~/" and "~name/".
            if( filename.indexOf("/") < 0 )
                filename += "/";
            if( filename.startsWith("~/") )
            {
                filename = System.getProperty("user.home") + filename.substring(1);
            }
            else
            {
                // For "~name/docs", userID is "name" and the result is the parent of user.home
                // joined with name/docs.
                int slashIndex = filename.indexOf("/");
                String userID = filename.substring(1, slashIndex);
                File userHome = new File(System.getProperty("user.home"));
                File homes = userHome.getParentFile();
                File base = new File(homes, userID);
                filename = new File(base, filename.substring(slashIndex+1)).toString();
            }
        }
        return new File(filename);
    }

}

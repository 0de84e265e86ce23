/*
 * Scans a root directory, builds a Project for each entry it lists, and keeps the projects both
 * sorted in an array and indexed by entry name in a map. A single validating, namespace-aware,
 * XInclude-aware SAX parser is created before any Project and is exposed package-private through
 * saxParser().
 */
package com.solvora.boxer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Workspace
{
	public Workspace(final File root) throws ParserConfigurationException,
		SAXException, IOException
	{
		this.root=root;
		final SAXParserFactory saxParserFactory=SAXParserFactory.newInstance();
		saxParserFactory.setValidating(true);
		saxParserFactory.setNamespaceAware(true);
		saxParserFactory.setXIncludeAware(true);
		saxParser=saxParserFactory.newSAXParser();
		final String[] files=root.list();
		final List<Project> projects=new ArrayList<Project>();
		// An entry whose Project constructor throws is skipped without a trace. A root with no
		// valid projects therefore yields an empty array and map.
		for(final String name:files)
		{
			try
			{
				final Project p=new Project(this, name);
				projects.add(p);
				projectMap.put(name, p);
			}
			catch(final Exception e)
			{
				// ignore
			}
		}
		this.projects=new Project[projects.size()];
		projects.toArray(this.projects);
		// Sorting uses Project's natural ordering and affects only the array.
		Arrays.sort(this.projects);
	}

	public File root()
	{
		return root;
	}

	SAXParser saxParser()
	{
		return saxParser;
	}

	public Project findProject(final String name)
	{
		return projectMap.get(name);
	}

	/**
	 * Returns a fresh array on each call, so callers cannot reorder the workspace's own; the
	 * Project objects inside are shared.
	 */
	public Project[] projects()
	{
		final Project[] result=new Project[projects.length];
		for(int i=0;i<projects.length;i++)
			result[i]=projects[i];
		return result;
	}

	private final Map<String, Project> projectMap=new HashMap<String, Project>();
	private final Project[] projects;
	private final File root;
	private final SAXParser saxParser;
}

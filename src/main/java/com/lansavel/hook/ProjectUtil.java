/*
 * Gathers all projects from the project service into one list, fetching pages of up to 999 from
 * offset 0 and following each page's next request until the last page.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;

import java.util.ArrayList;
import java.util.List;

public class ProjectUtil {



  public static List<Project> allProjects(ProjectService projectService) {
	ArrayList<Project> projs= new ArrayList<>(256);
    PageRequest next= new PageRequestImpl(0, 999);
    while( next!=null ){
		Page<Project> page= projectService.findAll(next);
		for( Project p : page.getValues() ){
			projs.add(p);
		}
		// A null request ends the while loop.
		if( page.getIsLastPage() ){
			next= null;
		}else{
			next= page.getNextPageRequest();
		}
	}
	return projs;
  }

}

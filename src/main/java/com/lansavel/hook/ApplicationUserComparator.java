/*
 * Orders users case-insensitively through NullSafe, by name and then by e-mail address; the final
 * id comparison makes two different users with equal name and e-mail address compare as unequal.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.Comparator;

public class ApplicationUserComparator implements Comparator<ApplicationUser> { 

	public ApplicationUserComparator() {
	}

    @Override
    public int compare(ApplicationUser au1, ApplicationUser au2) {
    	int i1 = au1.getId();
		int i2 = au2.getId();

		String n1 = au1.getName();
		String n2 = au2.getName();	
		
		String e1 = au1.getEmailAddress();
		String e2 = au2.getEmailAddress();	

		// by name, then e-mail address, then id
		int c = NullSafe.compareIgnoreCase(n1, n2);
		if ( c == 0 ) {
			c = NullSafe.compareIgnoreCase(e1, e2);
			if ( c == 0 ) {				
				c = Integer.compare(i1, i2);
			}
		}
		return c;
    }
}

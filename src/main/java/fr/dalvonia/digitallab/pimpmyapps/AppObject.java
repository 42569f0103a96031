package fr.dalvonia.digitallab.pimpmyapps;

import java.io.Serializable;

/**
 * Cette classe représente un objet décrivant une application
 * quel soit android ou IOS
 *
 */
public class AppObject implements Serializable {


	private static final long serialVersionUID = 1L;
	String mName;
	String mJsonDetails;
	String mPackageName;
	
	boolean isFound = false;
	boolean isPimped = false;
	boolean isBookmarked = false;

	/**
	 * Two apps are equal when their package names match. mPackageName must be non-null on the
	 * receiving object.
	 */
	@Override
	public boolean equals(Object object) {
		boolean sameName = false;
		if (object != null && object instanceof AppObject) 
		{
			
			sameName = this.mPackageName.equals(((AppObject) object).mPackageName);
		}

		return sameName;
	}
	
}

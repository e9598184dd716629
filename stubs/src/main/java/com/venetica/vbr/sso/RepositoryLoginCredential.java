/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the user name and password a repository is logged on with.
 */
package com.venetica.vbr.sso;

public class RepositoryLoginCredential {

	private final String repositoryID;
	private final String userID;
	private final String password;

	public RepositoryLoginCredential(String repositoryID, String userID, String password) {
		this.repositoryID = repositoryID;
		this.userID = userID;
		this.password = password;
	}

	@Override
	public String toString() {
		return userID + "@" + repositoryID + (password != null ? " (with password)" : "");
	}
}

/*
 * Has no members, and its private constructor prevents creating instances.
 */
package com.garvivel.data.model;

public final class ProfileDefaults
{
	private ProfileDefaults() {}
}

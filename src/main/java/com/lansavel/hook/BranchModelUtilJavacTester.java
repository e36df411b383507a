/*
 * Declares an empty public class in the hook package, with no members.
 */
package com.lansavel.hook;

public class BranchModelUtilJavacTester {}

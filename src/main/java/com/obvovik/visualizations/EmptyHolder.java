/*
 * Declares an empty package-private class with no members.
 */
package com.obvovik.visualizations;

class EmptyHolder {}

/*
 * Empty package-private class with no members or behaviour.
 */
package com.obvovik.visualizations;

class Placeholder {
}

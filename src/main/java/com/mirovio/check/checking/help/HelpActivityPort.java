/*
 * A HelpActivity subclass that adds no members, so it behaves exactly like HelpActivity.
 */
package com.mirovio.check.checking.help;

public class HelpActivityPort extends HelpActivity {
}

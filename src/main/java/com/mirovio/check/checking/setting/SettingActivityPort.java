/*
 * A SettingActivity subclass that adds no members, so it behaves exactly like SettingActivity.
 */
package com.mirovio.check.checking.setting;

public class SettingActivityPort extends SettingActivity {
}

/*
 * Declares permission name strings as constants under Manifest.permission, each built on this
 * app's package name.
 */
package com.telnorel.teacher;

/**
 * 权限定义类
 */
public final class Manifest {

    public final static class permission {
        public static final String MIPUSH_RECEIVE = "com.telnorel.teacher.permission.MIPUSH_RECEIVE";
        public static final String C2D_MESSAGE = "com.telnorel.teacher.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.telnorel.teacher.push.permission.MESSAGE";

    }
}

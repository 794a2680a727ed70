package com.mirovio.check.bean;

import java.util.List;

/**
 * The marking preference of a task (GET /mark/preference): the sub-question scopes, the wait
 * time in seconds, a tip, progress counts and the feature flags.
 */
public class PreferenceBean {
    private List<ScopesBean> scopes;
    private int limitTime;
    private String tip;
    private int count;
    private int total;
    private boolean dynamic;
    private boolean entirety;
    private boolean exception;
    private boolean review;

    public List<ScopesBean> getScopes() {
        return scopes;
    }

    public int getLimitTime() {
        return limitTime;
    }

    public String getTip() {
        return tip;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isEntirety() {
        return entirety;
    }

    public boolean isException() {
        return exception;
    }

    public boolean isReview() {
        return review;
    }

    /**
     * One sub-question: th, fixed options, full score, step, suggested range [min,max] and labels.
     */
    public static class ScopesBean {
        private String th;
        private List<?> options;
        private float full;
        private float step;
        private List<?> range;
        private List<String> tags;

        public String getTh() {
            return th;
        }

        public List<?> getOptions() {
            return options;
        }

        public float getFull() {
            return full;
        }

        public float getStep() {
            return step;
        }

        public List<?> getRange() {
            return range;
        }

        public List<String> getTags() {
            return tags;
        }
    }
}

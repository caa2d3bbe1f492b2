/*
 * Holds the experiment name and group read from the "experiment" map of the start configuration,
 * for other services to read.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

public class GlobalData
{
    public static class Experiment
    {
        protected String mName;
        protected String mGroup;

        public String getName()
        {
            return mName;
        }

        public String getGroup()
        {
            return mGroup;
        }
    }

    /**
     * Never null: when the config has no experiment map, the name and the group both stay null.
     */
    protected Experiment mExperiment = new Experiment();

    public GlobalData(Map<String, Object> config)
    {
        Object experiment = config.get("experiment");
        if (experiment instanceof Map)
        {
            // The name and the group must be strings; any other type fails the cast here.
            mExperiment.mName = (String) ((Map<?, ?>) experiment).get("name");
            mExperiment.mGroup = (String) ((Map<?, ?>) experiment).get("group");
        }
    }

    public Experiment getExperiment()
    {
        return mExperiment;
    }
}

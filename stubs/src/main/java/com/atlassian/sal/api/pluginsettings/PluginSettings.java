// Stand-in for the wiki host's API, which no reachable registry serves: only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings
{
    Object get(String key);

    Object put(String key, Object value);
}

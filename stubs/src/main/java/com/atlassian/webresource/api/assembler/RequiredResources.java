// Stand-in for the wiki host's API, which no reachable registry serves: only the members this plug-in calls.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources
{
    RequiredResources requireWebResource(String moduleCompleteKey);
}

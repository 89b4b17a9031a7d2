// Stand-in for the wiki host's API, which no reachable registry serves: only the members this plug-in calls.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport
{
}

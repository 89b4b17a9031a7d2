// Stand-in for the wiki host's API, which no reachable registry serves: only the members this plug-in calls.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro
{
    enum BodyType { PLAIN_TEXT }

    enum OutputType { BLOCK }

    String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}

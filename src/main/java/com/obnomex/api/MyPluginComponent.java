/*
 * Declares a component contract that exposes one name string.
 */
package com.obnomex.api;

public interface MyPluginComponent
{
    String getName();
}

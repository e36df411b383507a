/*
 * Declares a component contract exposing a single name string.
 */
package com.lansavel.hook.api;

public interface MyPluginComponent
{
    String getName();
}

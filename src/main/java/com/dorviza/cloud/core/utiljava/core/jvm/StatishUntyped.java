/*
 * Statish over Object, which StatishMaker's wrappers implement and callers cast.
 */
package com.dorviza.cloud.core.utiljava.core.jvm;

@SuppressWarnings("unchecked")
public interface StatishUntyped extends Statish<Object>
{
}

/*
 * Declares an empty class with no fields or methods.
 */
package io.sff.engine.rest;

public class RestClient{
}

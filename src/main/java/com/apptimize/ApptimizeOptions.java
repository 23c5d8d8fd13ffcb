/*
 * An empty options type with no fields or methods; the test passes a fresh instance to the client.
 */
package com.apptimize;

public class ApptimizeOptions
{
}

/*
 * Contract for code-block tests; baseline is the one variant every implementation must supply.
 */
package com.apptimize;

/**
 * A code-block test: an app implements it with a public class whose public no-argument methods
 * are the variants.
 */
public interface ApptimizeTest
{
    void baseline();
}

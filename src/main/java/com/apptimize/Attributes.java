package com.apptimize;

import java.util.HashMap;

/**
 * Attributes added to an event.
 */
public class Attributes extends HashMap<String, Object>
{
}

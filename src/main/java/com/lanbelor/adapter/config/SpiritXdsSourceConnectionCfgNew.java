/*
 * Declares an empty class that has no fields or methods.
 */
package com.lanbelor.adapter.config;

public class SpiritXdsSourceConnectionCfgNew {

}

// Stand-in for the Metica user groups (the ad SDK cannot be had here).
package com.metica;

public enum MeticaUserGroup { TRIAL, HOLDOUT }

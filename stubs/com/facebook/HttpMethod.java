// Stand-in for the Facebook SDK's Graph request methods (service not available here).
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }

// Stand-in for Fast Android Networking's Priority of a request.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}

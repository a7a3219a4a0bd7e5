package com.je.api.util;

public class ApiUtil {
}

package com.zenravex.unitube.fragments

/**
 * Argument keys for the fragment's bundle; both are private to this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

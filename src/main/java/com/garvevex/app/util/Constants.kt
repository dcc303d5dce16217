package com.garvevex.app.util

/**
 * Hosted on the same site LinkRouter treats as internal.
 */
const val PRIVACY_POLICY_URL =
    "https://portal.example/privacy-policy"

/** Contact page of the site. */
const val CONTACT_URL = "https://portal.example/contact"

/** Intent extra key carrying the URL to render. */
const val EXTRA_URL = "url"

package com.garvevex.app.util

import com.garvevex.app.BuildConfig

/**
 * Hosted on the same site LinkRouter treats as internal.
 */
const val PRIVACY_POLICY_URL =
    BuildConfig.BASE_URL + "privacy-policy"

/** Contact page of the site. */
const val CONTACT_URL = BuildConfig.BASE_URL + "contact"

/** Intent extra key carrying the URL to render. */
const val EXTRA_URL = "url"

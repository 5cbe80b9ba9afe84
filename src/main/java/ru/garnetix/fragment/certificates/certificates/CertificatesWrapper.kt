package ru.garnetix.fragment.certificates.certificates

import androidx.fragment.app.Fragment
import ru.garnetix.fragment.wrapper.WrapperFragment

/**
 * The certificate catalog with its own back stack.
 */
class CertificatesWrapper : WrapperFragment() {

    override fun rootFragment(): Fragment = CertificatesFragment()

    companion object {
        fun newInstance() = CertificatesWrapper()
    }
}

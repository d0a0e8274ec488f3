package com.torvotor.ujkhataapp.data.model

// ================= KARIGAR (GHAR KA KHATA) =================
// Aapka kaarigar / munaam / kaarkhane wala. Jab aap unhe maal dete ho aur vo
// waapas banaake dete ho — beech me yaad rakhne ke liye yahi "ghar ka khaata" hai.

data class Karigar(
    var id: String = "",
    var name: String = "",
    var phone: String = "",
    var work: String = "",           // e.g. "Necklace, bangle banane wala"
    var notes: String = "",
    var time: Long = 0L,
    var updatedAt: Long = 0L
)

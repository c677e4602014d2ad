/*
 * Realm-persisted session record; CommonInterceptor sends the token of its first stored row as a
 * header.
 */
package com.brivaria.client.realm

import io.realm.RealmObject

open class RConifg : RealmObject(){
    var token: String = ""
    var nodebbId: String = ""
    var nodebbToken: String = ""
    var userName: String = ""
    var currentEstateId: Int? = null
    var isShowWelcome: Boolean = false
}

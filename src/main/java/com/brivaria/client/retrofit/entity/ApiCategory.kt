/*
 * Models a category response as a tree of mutable data classes with every property nullable: an
 * outer code and payload, a payload holding a page of topics with paging numbers, and each topic
 * carrying its category, author and teaser posts. Nothing here validates or converts values, so
 * each reader must handle nulls itself.
 */
package com.brivaria.client.retrofit.entity

data class ApiCategory(
    var code: String?,
    var payload: Payload?
) {
    /**
     * Only nextStart and topicCount are typed as Int here, and either may be null.
     */
    data class Payload(
        var nextStart: Int?,
        var topics: MutableList<Topic>?,
        var topicCount: Int?
    ) {
        /**
         * Counts, timestamps and flags such as postcount, locked and pinned are kept as String?,
         * so callers must parse them and allow for null or non-numeric text.
         */
        data class Topic(
            var tid: String?,
            var uid: String?,
            var cid: String?,
            var mainPid: String?,
            var title: String?,
            var slug: String?,
            var timestamp: String?,
            var lastposttime: String?,
            var postcount: String?,
            var viewcount: String?,
            var locked: String?,
            var deleted: String?,
            var pinned: String?,
            var teaserPid: String?,
            var titleRaw: String?,
            var timestampISO: String?,
            var lastposttimeISO: String?,
            var category: Category?,
            var user: User?,
            var content: String?,
            var teasers: MutableList<Teaser>?,
            var isOwner: Boolean?
        ) {
            data class Category(
                var cid: String?,
                var name: String?,
                var slug: String?,
                var icon: String?,
                var bgColor: String?,
                var color: String?,
                var disabled: Boolean?
            )

            data class User(
                var uid: String?,
                var username: String?,
                var userslug: String?,
                var reputation: String?,
                var postcount: String?,
                var picture: String?,
                var signature: String?,
                var banned: String?,
                var status: String?
            )

            data class Teaser(
                var pid: String?,
                var uid: String?,
                var timestamp: String?,
                var tid: String?,
                var content: String?,
                var user: User?,
                var timestampISO: String?
            ) {
                /**
                 * This is a distinct, smaller User type from Topic.User despite the same simple
                 * name, so imports must qualify which one is meant.
                 */
                data class User(
                    var uid: String?,
                    var username: String?,
                    var userslug: String?,
                    var picture: String?
                )
            }
        }
    }
}

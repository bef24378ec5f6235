/*
 * Groups the fixed strings for a set of server requests into one constant tree. Each nested object
 * stands for one request and holds its URL path, a Param type with request key names, ResultKey
 * and ResultValue types, and in some cases a DefaultValue type. The four open Comm classes are
 * common supertypes, and only CommParam carries members, the common keys. Every string has a
 * private setter, so code outside its declaring object can read it but not reassign it, and no
 * code here assigns any of them.
 */
package com.github.shadowsocks.wpdnjs

object AppScheme {

    /**
     * The common keys live in this companion and are read as AppScheme.CommParam.SERVICE and so
     * on; each request's Param extends this class and declares its own extra keys alongside.
     */
    open class CommParam{
        companion object {
            var SERVICE: String = "service"
                private set
            var OS_KIND: String = "os_kind"
                private set
            var OS_VER: String = "os_ver"
                private set
            var DEVICE_ID: String = "device_id"
                private set
            var DEVICE_NAME: String = "device_name"
                private set
            var APP_PACKAGE: String = "app_package"
                private set
            var APP_VERSION: String = "app_version"
                private set
            var UID: String = "uid"
                private set
            var ACTIVITY_NAME: String = "activity_name"
                private set
            var SELECT_LANG: String = "select_lang"
                private set
            var PROT_VER: String = "prot_ver"
                private set
            var LOGIN_IDX: String = "login_idx"
                private set
            var SESSION_TOKEN: String = "session_token"
                private set
        }
    }

    /**
     * This class and the next two are empty supertypes for the per-request DefaultValue, ResultKey
     * and ResultValue holders, so extending them adds no members.
     */
    open class CommDefaultValue{
        companion object {
        }
    }

    open class CommResultKey{
        companion object {
        }
    }

    open class CommResultValue{
        companion object {
        }
    }

    object GetVersionInfo{
        /**
         * Each URL is a path only, with a leading slash and no scheme or host; this one and
         * Dummy's are the only ones with two segments.
         */
        var URL: String = "/app/get_version_info"
            private set

        /**
         * Param comes in two forms across requests: a class whose keys sit in a companion, as
         * here, or an object, as in SendRecommSet. Both are read the same way, e.g.
         * GetVersionInfo.Param.REFERRER and SendRecommSet.Param.RECOM_IDX.
         */
        class Param(): CommParam() {
            companion object {
                var REFERRER: String = "referrer"
                    private set
            }
        }

        class ResultKey(): CommResultKey() {
        }

        class ResultValue(): CommResultValue() {
        }
    }

    object SendRecommSet{
        var URL: String = "/recomset"
            private set

        object Param: CommParam() {
            var RECOM_IDX: String = "recom_idx"
                private set
        }
        object ResultKey: CommResultKey(){
        }
        /**
         * Result codes are plain strings, so a code matches only on its exact text, case included.
         */
        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
        }


    }

    object GetMyInfo{
        var URL: String = "/myinfo"
            private set

        object Param: CommParam() {
        }
        object ResultKey: CommResultKey(){
        }
        object ResultValue: CommResultValue() {
        }
    }

    object SendPushToken{
        var URL: String = "/pushToken"
            private set

        class Param(): CommParam() {
            companion object {
                var PUSH_TOKEN: String = "push_token"
                    private set
            }
        }
        class ResultKey(): CommResultKey() {
        }

        class ResultValue() : CommResultValue() {
        }
    }

    object GetServerInfo{
        var URL: String = "/serverinfo"
            private set

        object Param: CommParam() {
            var SERVER_UNIQ: String = "server_uniq"
                private set
        }
        object DefaultValue: CommDefaultValue() {
        }
        class ResultKey(): CommResultKey() {
        }
        /**
         * S001 and E999 recur in several requests' ResultValue holders as separate properties with
         * equal text; E404 is declared only here.
         */
        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
            var E404: String = "E404"
                private set
            var E999: String = "E999"
                private set
        }
    }

    object GetServerList{
        var URL: String = "/serverlist"
            private set

        class Param(): CommParam() {
            companion object {
            }
        }
        object DefaultValue: CommDefaultValue() {
        }
        class ResultKey(): CommResultKey() {
        }
        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
            var E999: String = "E999"
                private set
        }
    }

    object RequestSignIn{
        var URL: String = "/login"
            private set

        class Param(): CommParam() {
            companion object {
                var ID: String = "id"
                    private set
                var PW: String = "pw"
                    private set
            }
        }

        object DefaultValue: CommDefaultValue() {
        }

        class ResultKey(): CommResultKey() {
        }

        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
            var E999: String = "E999"
                private set
        }
    }

    object RequestSignUp{
        var URL: String = "/signup"
            private set

        class Param(): CommParam() {
            companion object {
                /**
                 * ID and PW hold the same text as RequestSignIn's keys but are declared
                 * separately, so renaming one leaves the other unchanged.
                 */
                var ID: String = "id"
                    private set
                var PW: String = "pw"
                    private set
                var MOBILE_COUNTRY_DIAL: String = "mobile_country_dial"
                    private set
                var MOBILE_NUMBER: String = "mobile_number"
                    private set
                var SMS_AUTHCODE: String = "sms_authcode"
                    private set
                var AUTHCODE: String = "authcode"
                    private set
                var USAGE_KIND: String = "usage_kind"
                    private set
            }
        }

        object DefaultValue: CommDefaultValue() {
            /**
             * SIGNUP is also declared in AuthCodeSms.DefaultValue with the same text; the two are
             * independent properties.
             */
            var SIGNUP: String = "SIGNUP"
                private set
        }

        class ResultKey(): CommResultKey() {
        }

        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
            /**
             * E502 is declared only for this request.
             */
            var E502: String = "E502"
                private set
            var E999: String = "E999"
                private set
        }
    }

    object AuthCodeSms{
        var URL: String = "/authcodeSms"
            private set

        /**
         * These three keys match RequestSignUp's keys of the same names in text but are separate
         * declarations.
         */
        object Param: CommParam() {
            var MOBILE_COUNTRY_DIAL: String = "mobile_country_dial"
                private set
            var MOBILE_NUMBER: String = "mobile_number"
                private set
            var USAGE_KIND: String = "usage_kind"
                private set
        }

        object DefaultValue: CommDefaultValue() {
            var SIGNUP: String = "SIGNUP"
                private set
        }

        object ResultKey: CommResultKey() {
        }

        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
            var E999: String = "E999"
                private set
        }
    }

    object VersionCheck{
        var URL: String = "/versionCheck"
            private set
        class Param(): CommParam() {
            companion object {
            }
        }

        /**
         * This ResultKey and GetUID's are declared without braces; like the empty-brace forms
         * elsewhere, they are objects with no members.
         */
        object ResultKey: CommResultKey()

        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
            var E999: String = "E999"
                private set
        }
    }

    object GetUID{
        /**
         * The path, /configDevice, does not echo the object name, so trace this request by its URL
         * value.
         */
        var URL: String = "/configDevice"
            private set
        class Param(): CommParam() {
            companion object {
            }
        }

        object ResultKey: CommResultKey()

        object ResultValue: CommResultValue() {
            var S001: String = "S001"
                private set
            var E999: String = "E999"
                private set
        }
    }

    object Dummy{
        var URL: String = "/report/home"
            private set
        class Param(): CommParam() {
            companion object {
                /**
                 * This key starts with a capital letter, unlike the lower snake_case keys
                 * elsewhere, and is used exactly as written.
                 */
                var DUMMY: String = "Dummy"
                    private set
            }
        }
        object ResultKey: CommResultKey(){
        }
        object ResultValue: CommResultValue() {
        }
    }
}

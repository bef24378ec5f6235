/*
 * Gathers request parameter names, default values and result codes for each API call in one place,
 * as constants. CommParam and its sibling base classes hold the keys shared by every call; each
 * call object pairs a URL path with nested subclasses that add its own keys. Companion members are
 * not inherited, so shared names are read from the base, e.g. CommParam.UID, and call-specific
 * ones from the subclass, e.g. SendPing.Param.ID.
 */
package com.github.shadowsocks.wpdnjs.http

/**
 * 인터페이스 파라미터, 기본값, 결과값에 대해
 * 일관성있게 관리
 */
object Core_AppScheme {

    open class CommParam {
        companion object{
            val ACTIVITY_NAME = "activity_name"
            val SERVICE = "service"
            val OS_KIND = "os_kind"
            val OS_VER = "os_ver"
            val DEVICE_ID = "device_id"
            val DEVICE_NAME = "device_name"
            val APP_PACKAGE = "app_package"
            val APP_VERSION = "app_version"
            val UID = "uid"
            val SELECT_LANG = "select_lang"
            val PROT_VER = "prot_ver"
            val LOGIN_IDX = "login_idx"
            val SESSION_TOKEN = "session_token"
        }
    }

    open class CommDefaultValue {
        companion object{

        }
    }

    open class CommResultKey {
        companion object{

        }
    }

    open class CommResultValue {
        companion object{
            val PROT_VER = "1000"
        }
    }

    object Dummy{
        val URL = "/report/home"
        class Param : CommParam(){
            companion object{
                val DUMMY = "Dummy"
            }
        }

        object ResultKey : CommResultKey(){

        }

        object ResultValue : CommResultValue(){

        }
    }

    object SendPing{
        val URL = "/ping"

        /**
         * Adds the ping-only id and pw keys; the shared keys stay on CommParam.
         */
        class Param : CommParam(){
            companion object{
                val ID = "id"
                val PW = "pw"
            }
        }

        object DefaultValue : CommDefaultValue(){

        }

        class ResultKey : CommResultKey(){
        }

        object ResultValue : CommResultValue(){
            val S001 = "S001"
            val E999 = "E999"
        }
    }

}

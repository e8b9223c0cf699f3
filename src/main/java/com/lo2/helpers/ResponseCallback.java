package com.lo2.helpers;

final class ResponseCallback extends com.e.a.a.s {

}

/*
 * Uniform reply body for the interface: code 0 with the fixed success message, or code 1 with a
 * fixed or caller-given failure message, plus an optional payload.
 */
package cn.wizzer.framework.base;

import lombok.Data;

import java.io.Serializable;

/**
 * 接口返回结果: code 为 0 表示成功, 1 表示失败
 */
@Data
public class Result implements Serializable {

    private int code;

    private String msg;

    private Object data;

    public Result(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static Result success() {
        return new Result(0, "操作成功", null);
    }

    public static Result success(Object data) {
        return new Result(0, "操作成功", data);
    }

    public static Result error() {
        return new Result(1, "操作失败", null);
    }

    public static Result error(String msg) {
        return new Result(1, msg, null);
    }

    /**
     * Replaces any earlier payload and returns the same object, so it can follow success() or
     * error() in one expression.
     */
    public Result addData(Object data) {
        this.data = data;
        return this;
    }
}

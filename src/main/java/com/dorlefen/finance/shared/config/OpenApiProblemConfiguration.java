/*
 * Adds a shared problem-detail schema to the generated OpenAPI document and documents the error
 * responses of four endpoints with it. The springdoc customizer first registers the ApiProblem
 * schema. For each operation it then attaches responses keyed by status code, each pointing at
 * that schema through a reference under application/problem+json. Operations are looked up by
 * exact path template and HTTP method, so a renamed path needs its string changed here as well.
 */
package com.dorlefen.finance.shared.config;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.List;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiProblemConfiguration {

  /**
   * Reference string matching the name under which addProblemSchema registers the schema; the two
   * must change together.
   */
  private static final String PROBLEM_SCHEMA = "#/components/schemas/ApiProblem";

  @Bean
  OpenApiCustomizer financeProblemResponses() {
    // The path strings must equal the document's path templates, braces included, because lookup
    // is by exact key.
    return openApi -> {
      addProblemSchema(openApi);
      add(
          openApi.getPaths().get("/api/v1/audit/logs").getGet(),
          response("400", "查询参数不受支持"),
          response("401", "登录会话缺失或失效"),
          response("403", "缺少审计查看权限"),
          response("422", "筛选或分页参数无效"));
      add(
          openApi.getPaths().get("/api/v1/audit/logs/{publicId}").getGet(),
          response("401", "登录会话缺失或失效"),
          response("403", "缺少权限或数据范围不匹配"),
          response("404", "审计日志不存在"));
      add(
          openApi.getPaths().get("/api/v1/audit/exports").getPost(),
          response("400", "请求体格式无效"),
          response("401", "登录会话缺失或失效"),
          response("403", "缺少审计导出权限"),
          response("422", "导出筛选参数无效"));
      add(
          openApi.getPaths().get("/api/v1/masterdata/{resource}/{publicId}/versions").getGet(),
          response("400", "请求参数格式无效"),
          response("401", "登录会话缺失或失效"),
          response("403", "缺少资源查看权限"),
          response("404", "主数据对象或版本不存在"),
          response("422", "分页参数无效"));
    };
  }

  private static void addProblemSchema(OpenAPI openApi) {
    // Reuses existing components so that other schemas are kept, creating the container only when
    // the document has none.
    Components components =
        openApi.getComponents() == null ? new Components() : openApi.getComponents();
    openApi.setComponents(components);
    // Schema for fieldErrors: an object with any keys and string values, and the only property
    // left out of the required list.
    MapSchema fieldErrors = new MapSchema();
    fieldErrors.setAdditionalProperties(new StringSchema());
    Schema<?> problem =
        new ObjectSchema()
            .addProperty("type", new StringSchema().format("uri"))
            .addProperty("title", new StringSchema())
            .addProperty("status", new IntegerSchema().format("int32"))
            .addProperty("detail", new StringSchema())
            .addProperty("instance", new StringSchema().format("uri"))
            .addProperty("code", new StringSchema())
            .addProperty("requestId", new StringSchema())
            .addProperty("fieldErrors", fieldErrors)
            .required(List.of("type", "title", "status", "detail", "instance", "code", "requestId"));
    components.addSchemas("ApiProblem", problem);
  }

  @SafeVarargs
  private static void add(Operation operation, Response... responses) {
    // Existing responses are kept, but a status code already present is replaced by the problem
    // response for that code.
    ApiResponses target = operation.getResponses() == null ? new ApiResponses() : operation.getResponses();
    operation.setResponses(target);
    for (Response response : responses) {
      // Each response gets a fresh MediaType, so no two entries share one mutable object.
      MediaType problemMedia = new MediaType().schema(new Schema<>().$ref(PROBLEM_SCHEMA));
      target.addApiResponse(
          response.code(),
          new ApiResponse()
              .description(response.description())
              .content(new Content().addMediaType("application/problem+json", problemMedia)));
    }
  }

  private static Response response(String code, String description) {
    return new Response(code, description);
  }

  /**
   * The status code is a String because OpenAPI keys responses by string; it travels with its
   * description.
   */
  private record Response(String code, String description) {}
}

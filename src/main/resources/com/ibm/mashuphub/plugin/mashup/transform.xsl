<?xml version="1.0" encoding="UTF-8"?>
<!--
  Translates the model of a mashup (namespace flow = http://ibm.com/mashuphub, as the editor
  stores it) into the runtime flow that the mashup engine compiles:
    flow:flow/@action                      -> mflow/@action
    flow:publish/flow:param[@name='title'] -> mflow/@title
    flow:var (@name, @type, @prompt, text)  -> var: a URL parameter of the mashup, ${name} in a source URL
    flow:source                            -> source/@url: its flow:url, else its whole-URL
                                              param (position -1, unescaped)
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:flow="http://ibm.com/mashuphub" exclude-result-prefixes="flow">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:template match="/flow:flow">
    <mflow action="{@action}" title="{flow:publish/flow:param[@name='title']}" mimetype="application/atom+xml">
      <xsl:for-each select="flow:var">
        <var name="{@name}" type="{@type}" prompt="{@prompt}"><xsl:value-of select="."/></var>
      </xsl:for-each>
      <xsl:for-each select="flow:source">
        <xsl:choose>
          <xsl:when test="normalize-space(flow:url) != ''">
            <source url="{normalize-space(flow:url)}"/>
          </xsl:when>
          <xsl:otherwise>
            <source url="{normalize-space(flow:param[@position='-1']/@unescapedvalue)}"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:for-each>
    </mflow>
  </xsl:template>
</xsl:stylesheet>

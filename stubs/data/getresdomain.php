<uinfo domain="http://127.0.0.1:18080/cdn/" domainbak="http://127.0.0.1:18080/cdn/" domainaddbak="http://127.0.0.1:18080/cdn/"/>

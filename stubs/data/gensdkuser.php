<info uid="10001"/>
